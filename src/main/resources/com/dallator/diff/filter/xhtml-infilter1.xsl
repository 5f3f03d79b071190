<?xml version="1.0" encoding="UTF-8"?>
<!-- XHTML preparation before the words are split. The comparison reads no attribute without a
     namespace, so the ignore-element marker that an ignore-content stylesheet sets is carried
     through it in the rodiff namespace; xhtml-outfilter1.xsl gives it back its own name.
     Everything else passes unchanged. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:rodiff="http://www.dallator.com/ns/diff/rodiff">

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="@ignore-element">
    <xsl:attribute name="rodiff:ignore-element" select="."/>
  </xsl:template>

</xsl:stylesheet>
