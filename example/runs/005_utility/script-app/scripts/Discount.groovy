// A library class the scripts of this application can use.
class Discount {
	static BigDecimal apply(BigDecimal price, BigDecimal qty, BigDecimal percent) {
		(price * qty * (100 - percent) / 100).setScale(2, BigDecimal.ROUND_HALF_UP)
	}
}
