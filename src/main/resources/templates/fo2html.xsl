<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the XSL-FO document of an operational report into HTML (OperationalReportOutputJob, HTML
     output): blocks become divisions, tables become tables, graphics become images; page layout,
     headers and footers are dropped. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format"
                exclude-result-prefixes="fo">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/">
    <html>
      <head>
        <meta charset="UTF-8"/>
        <style>table { border-collapse: collapse; } td, th { border: 1px solid #999; padding: 2px 6px; }</style>
      </head>
      <body>
        <xsl:apply-templates select="//fo:flow"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="fo:flow">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="fo:block | fo:block-container">
    <div>
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </div>
  </xsl:template>

  <xsl:template match="fo:inline">
    <span>
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </span>
  </xsl:template>

  <xsl:template match="fo:table">
    <table>
      <xsl:apply-templates select="fo:table-header | fo:table-body | fo:table-footer"/>
    </table>
  </xsl:template>

  <xsl:template match="fo:table-header">
    <thead><xsl:apply-templates/></thead>
  </xsl:template>

  <xsl:template match="fo:table-body">
    <tbody><xsl:apply-templates/></tbody>
  </xsl:template>

  <xsl:template match="fo:table-footer">
    <tfoot><xsl:apply-templates/></tfoot>
  </xsl:template>

  <xsl:template match="fo:table-row">
    <tr><xsl:apply-templates/></tr>
  </xsl:template>

  <xsl:template match="fo:table-cell">
    <td>
      <xsl:if test="@number-columns-spanned"><xsl:attribute name="colspan"><xsl:value-of select="@number-columns-spanned"/></xsl:attribute></xsl:if>
      <xsl:if test="@number-rows-spanned"><xsl:attribute name="rowspan"><xsl:value-of select="@number-rows-spanned"/></xsl:attribute></xsl:if>
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </td>
  </xsl:template>

  <xsl:template match="fo:external-graphic">
    <img>
      <xsl:attribute name="src">
        <xsl:value-of select="translate(substring-before(substring-after(@src, '('), ')'), &quot;'&quot;, '')"/>
      </xsl:attribute>
    </img>
  </xsl:template>

  <xsl:template match="fo:page-number | fo:page-number-citation | fo:leader"/>

  <!-- the FO formatting properties that HTML has as CSS -->
  <xsl:template name="style">
    <xsl:variable name="css">
      <xsl:for-each select="@font-weight | @font-style | @font-size | @font-family | @color | @background-color | @text-align">
        <xsl:value-of select="concat(local-name(), ':', ., ';')"/>
      </xsl:for-each>
    </xsl:variable>
    <xsl:if test="string-length($css) &gt; 0">
      <xsl:attribute name="style"><xsl:value-of select="$css"/></xsl:attribute>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
