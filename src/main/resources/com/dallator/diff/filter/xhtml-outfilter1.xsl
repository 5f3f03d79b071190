<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the well-formed delta into XHTML with rodiff change markup: an added or deleted element
     gets rodiff:insert or rodiff:delete, changed text becomes del and ins, changed attributes are
     listed in rodiff:old-attributes and rodiff:new-attributes, and each change is numbered in
     rodiff:index. The rodiff:pi, rodiff:comment and rodiff:cdata elements keep their change for
     RodiffFilter. No lorsatia markup is left. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:lorsatia="http://www.lorsatia.com/ns/well-formed-delta-v1"
    xmlns:rodiff="http://www.dallator.com/ns/diff/rodiff"
    exclude-result-prefixes="lorsatia">

  <xsl:template match="*">
    <xsl:element name="{if (self::rodiff:*) then name() else local-name()}" namespace="{namespace-uri()}">
      <xsl:if test="not(parent::*)">
        <xsl:namespace name="rodiff" select="'http://www.dallator.com/ns/diff/rodiff'"/>
      </xsl:if>
      <xsl:copy-of select="@*[namespace-uri() != 'http://www.lorsatia.com/ns/well-formed-delta-v1']
          [not(self::attribute(rodiff:ignore-element))]"/>
      <xsl:if test="@rodiff:ignore-element">
        <xsl:attribute name="ignore-element" select="@rodiff:ignore-element"/>
      </xsl:if>
      <xsl:choose>
        <xsl:when test="@lorsatia:delta = 'add'">
          <xsl:attribute name="rodiff:insert">true</xsl:attribute>
          <xsl:call-template name="index"/>
        </xsl:when>
        <xsl:when test="@lorsatia:delta = 'delete'">
          <xsl:attribute name="rodiff:delete">true</xsl:attribute>
          <xsl:call-template name="index"/>
        </xsl:when>
        <xsl:when test="lorsatia:attributes">
          <xsl:call-template name="attribute-list">
            <xsl:with-param name="name">rodiff:old-attributes</xsl:with-param>
            <xsl:with-param name="changes" select="lorsatia:attributes/*[@lorsatia:delta != 'add']"/>
            <xsl:with-param name="old" select="true()"/>
          </xsl:call-template>
          <xsl:call-template name="attribute-list">
            <xsl:with-param name="name">rodiff:new-attributes</xsl:with-param>
            <xsl:with-param name="changes" select="lorsatia:attributes/*[@lorsatia:delta != 'delete']"/>
            <xsl:with-param name="old" select="false()"/>
          </xsl:call-template>
          <xsl:call-template name="index"/>
        </xsl:when>
        <xsl:when test="self::rodiff:* and lorsatia:PCDATAmodify">
          <xsl:call-template name="index"/>
        </xsl:when>
      </xsl:choose>
      <xsl:apply-templates/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="lorsatia:attributes"/>

  <xsl:template match="lorsatia:PCDATAmodify">
    <xsl:variable name="index">
      <xsl:call-template name="number"/>
    </xsl:variable>
    <xsl:if test="string(lorsatia:PCDATAold)">
      <del xmlns="http://www.w3.org/1999/xhtml" rodiff:index="{$index}"><xsl:value-of select="lorsatia:PCDATAold"/></del>
    </xsl:if>
    <xsl:if test="string(lorsatia:PCDATAnew)">
      <ins xmlns="http://www.w3.org/1999/xhtml" rodiff:index="{$index}"><xsl:value-of select="lorsatia:PCDATAnew"/></ins>
    </xsl:if>
  </xsl:template>

  <xsl:template name="index">
    <xsl:attribute name="rodiff:index">
      <xsl:call-template name="number"/>
    </xsl:attribute>
  </xsl:template>

  <!-- The number of a change among all changes, in document order. -->
  <xsl:template name="number">
    <xsl:number level="any" count="*[@lorsatia:delta = ('add', 'delete')] | *[lorsatia:attributes]
        | lorsatia:PCDATAmodify[not(ancestor::lorsatia:attributes)][not(parent::rodiff:*)]
        | rodiff:*[lorsatia:PCDATAmodify]"/>
  </xsl:template>

  <!-- name='value' for each changed attribute, its old or its new value. -->
  <xsl:template name="attribute-list">
    <xsl:param name="name"/>
    <xsl:param name="changes"/>
    <xsl:param name="old"/>
    <xsl:if test="$changes">
      <xsl:attribute name="{$name}">
        <xsl:for-each select="$changes">
          <xsl:variable name="attribute" select="if (namespace-uri() = 'http://www.lorsatia.com/ns/xml-namespaced-attribute')
              then concat('xml:', local-name())
              else if (namespace-uri() = 'http://www.lorsatia.com/ns/non-namespaced-attribute') then local-name() else name()"/>
          <xsl:variable name="value" select="if (lorsatia:PCDATAmodify)
              then (if ($old) then lorsatia:PCDATAmodify/lorsatia:PCDATAold else lorsatia:PCDATAmodify/lorsatia:PCDATAnew)
              else string(.)"/>
          <xsl:value-of select="concat(if (position() > 1) then ' ' else '', $attribute, '=''', $value, '''')"/>
        </xsl:for-each>
      </xsl:attribute>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
