<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:out="urn:rtx:transformer-output" exclude-result-prefixes="out">
  <xsl:param name="currency" select="'EUR'"/>
  <xsl:template match="/">
    <summary currency="{$currency}" lines="{count(//line)}" total="{sum(//line/@qty)}">
      <xsl:for-each select="//order">
        <order id="{@id}"/>
      </xsl:for-each>
      <out:param name="total"><xsl:value-of select="sum(//line/@qty)"/></out:param>
    </summary>
  </xsl:template>
</xsl:stylesheet>
