<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns text changes that are only whitespace back into the unchanged (new) text, so that
     whitespace-only edits are not reported. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:lorsatia="http://www.lorsatia.com/ns/well-formed-delta-v1">

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="lorsatia:PCDATAmodify[not(ancestor::lorsatia:attributes)]
      [replace(lorsatia:PCDATAold, '\s', '') = replace(lorsatia:PCDATAnew, '\s', '')]">
    <xsl:value-of select="lorsatia:PCDATAnew"/>
  </xsl:template>

</xsl:stylesheet>
