<?xml version="1.0" encoding="UTF-8"?>
<!-- Gives every element without content a placeholder character, so that the comparison has
     content to align and mark; remove-empty-elements-dummy-content.xsl takes it out again. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="*[not(node())]">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:text>&#xE000;</xsl:text>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
