// Stand-in for the platform class com.cyderex.rtx.excel.WorkbookHelper.
package com.cyderex.rtx.excel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

/**
 * Reads and writes cell values of one POI workbook and keeps the cell styles it created, keyed by
 * their style properties, so equal styles are shared.
 */
public class WorkbookHelper {

	public final Workbook wb;

	private final Map<Map<String, String>, CellStyle> styles = new HashMap<Map<String, String>, CellStyle>();

	private FormulaEvaluator evaluator;

	public WorkbookHelper(Workbook wb, RTXManager manager) {
		this.wb = wb;
	}

	/**
	 * The cell value converted to the given type name (date, time, timestamp, float, integer,
	 * decimal/number/bigDecimal, boolean, string); other names give the cell's own value.
	 */
	public Object getCellValue(Cell cell, String type) throws RTXException {
		Object value = getCellValue(cell);
		if (value == null || StringUtils.isBlank(type)) {
			return value;
		}
		try {
			if ("date".equalsIgnoreCase(type)) {
				return new java.sql.Date(toDate(value).getTime());
			} else if ("time".equalsIgnoreCase(type)) {
				return new java.sql.Time(toDate(value).getTime());
			} else if ("timestamp".equalsIgnoreCase(type)) {
				return new java.sql.Timestamp(toDate(value).getTime());
			} else if ("float".equalsIgnoreCase(type)) {
				return Double.valueOf(toNumber(value).doubleValue());
			} else if ("integer".equalsIgnoreCase(type)) {
				return Integer.valueOf(toNumber(value).intValue());
			} else if ("decimal".equalsIgnoreCase(type) || "number".equalsIgnoreCase(type)
					|| "bigDecimal".equalsIgnoreCase(type)) {
				return toNumber(value);
			} else if ("boolean".equalsIgnoreCase(type)) {
				return value instanceof Boolean ? value : Boolean.valueOf("true".equalsIgnoreCase(value.toString().trim()));
			} else if ("string".equalsIgnoreCase(type) || "text".equalsIgnoreCase(type)) {
				return value instanceof String ? value : new DataFormatter().formatCellValue(cell, getEvaluator());
			}
			return value;
		} catch (RuntimeException e) {
			throw new RTXException("Unable to read the cell " + cell.getAddress() + " as " + type, e);
		}
	}

	/**
	 * The cell's own value: String, Double, java.util.Date (date formatted numbers) or Boolean;
	 * formulas are evaluated. A missing or blank cell gives null.
	 */
	public Object getCellValue(Cell cell) {
		if (cell == null) {
			return null;
		}
		CellType type = cell.getCellTypeEnum();
		if (type == CellType.FORMULA) {
			CellValue value = getEvaluator().evaluate(cell);
			switch (value.getCellTypeEnum()) {
			case NUMERIC:
				return DateUtil.isCellDateFormatted(cell) ? DateUtil.getJavaDate(value.getNumberValue())
						: (Object) Double.valueOf(value.getNumberValue());
			case STRING:
				return value.getStringValue();
			case BOOLEAN:
				return Boolean.valueOf(value.getBooleanValue());
			default:
				return null;
			}
		}
		switch (type) {
		case NUMERIC:
			return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue()
					: (Object) Double.valueOf(cell.getNumericCellValue());
		case STRING:
			return cell.getStringCellValue();
		case BOOLEAN:
			return Boolean.valueOf(cell.getBooleanCellValue());
		default:
			return null;
		}
	}

	/**
	 * Writes a text value: "=..." becomes a formula, a number a numeric cell, "true"/"false" a
	 * boolean cell, anything else a string.
	 */
	public void setCellValue(Cell cell, String value) throws RTXException {
		if (value == null) {
			cell.setCellType(CellType.BLANK);
		} else if (value.startsWith("=") && value.length() > 1) {
			try {
				cell.setCellFormula(value.substring(1));
			} catch (RuntimeException e) {
				throw new RTXException("Invalid formula '" + value + "' for the cell " + cell.getAddress(), e);
			}
		} else if (NumberUtils.isNumber(value.trim())) {
			cell.setCellValue(new BigDecimal(value.trim()).doubleValue());
		} else if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
			cell.setCellValue(Boolean.parseBoolean(value));
		} else {
			cell.setCellValue(createRichTextString(value));
		}
		if (evaluator != null) {
			evaluator.clearAllCachedResultValues();
		}
	}

	public Sheet createSheet(String name) throws RTXException {
		try {
			return StringUtils.isBlank(name) ? wb.createSheet() : wb.createSheet(name);
		} catch (RuntimeException e) {
			throw new RTXException("Unable to create the sheet '" + name + "'", e);
		}
	}

	public RichTextString createRichTextString(String text) {
		return wb.getCreationHelper().createRichTextString(text);
	}

	/**
	 * The 0-based index of a column given by letters ("A" is 0, "AA" is 26); a text without letters
	 * gives 0.
	 */
	public static int convertColStringToNum(String column) {
		int result = 0;
		String letters = StringUtils.upperCase(StringUtils.trimToEmpty(column));
		for (int i = 0; i < letters.length(); i++) {
			char c = letters.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				result = result * 26 + (c - 'A' + 1);
			}
		}
		return Math.max(0, result - 1);
	}

	/** The style created before for the same properties, or null. */
	public CellStyle getStyle(Map<String, String> properties) throws RTXException {
		return styles.get(properties);
	}

	public CellStyle createNewStyle(Map<String, String> properties) throws RTXException {
		CellStyle style = wb.createCellStyle();
		styles.put(new HashMap<String, String>(properties), style);
		return style;
	}

	/**
	 * Applies the properties: dataFormat (an Excel format pattern), bold, italic, fontSize,
	 * align (left, center, right) and wrapText.
	 */
	public void configureStyle(CellStyle style, Map<String, String> properties) throws RTXException {
		String dataFormat = properties.get("dataFormat");
		if (!StringUtils.isBlank(dataFormat)) {
			style.setDataFormat(wb.createDataFormat().getFormat(dataFormat));
		}
		boolean bold = "true".equals(properties.get("bold"));
		boolean italic = "true".equals(properties.get("italic"));
		int fontSize = NumberUtils.toInt(properties.get("fontSize"), -1);
		if (bold || italic || fontSize > 0) {
			Font font = wb.createFont();
			font.setBold(bold);
			font.setItalic(italic);
			if (fontSize > 0) {
				font.setFontHeightInPoints((short) fontSize);
			}
			style.setFont(font);
		}
		String align = properties.get("align");
		if (!StringUtils.isBlank(align)) {
			try {
				style.setAlignment(HorizontalAlignment.valueOf(align.trim().toUpperCase()));
			} catch (IllegalArgumentException e) {
				throw new RTXException("Unknown alignment '" + align + "'", e);
			}
		}
		if ("true".equals(properties.get("wrapText"))) {
			style.setWrapText(true);
		}
	}

	private FormulaEvaluator getEvaluator() {
		if (evaluator == null) {
			evaluator = wb.getCreationHelper().createFormulaEvaluator();
		}
		return evaluator;
	}

	private static Date toDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return DateUtil.getJavaDate(((Number) value).doubleValue());
		}
		String text = value.toString().trim();
		if (text.length() == 10) {
			return java.sql.Date.valueOf(text);
		}
		if (text.length() == 8) {
			return java.sql.Time.valueOf(text);
		}
		return java.sql.Timestamp.valueOf(text);
	}

	private static BigDecimal toNumber(Object value) {
		if (value instanceof Double) {
			return BigDecimal.valueOf(((Double) value).doubleValue());
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		return new BigDecimal(value.toString().trim());
	}
}
