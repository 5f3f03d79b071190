<?xml version="1.0" encoding="UTF-8"?>
<!-- Takes out the placeholder that add-empty-elements-dummy-content.xsl put into elements without
     content, wherever the delta has it, and drops text changes that then change nothing. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:lorsatia="http://www.lorsatia.com/ns/well-formed-delta-v1">

  <xsl:template match="@*|*">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="text()">
    <xsl:value-of select="translate(., '&#xE000;', '')"/>
  </xsl:template>

  <xsl:template match="lorsatia:PCDATAmodify[translate(lorsatia:PCDATAold, '&#xE000;', '') = translate(lorsatia:PCDATAnew, '&#xE000;', '')]">
    <xsl:value-of select="translate(lorsatia:PCDATAnew, '&#xE000;', '')"/>
  </xsl:template>

</xsl:stylesheet>
