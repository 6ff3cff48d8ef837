<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="panelId"/>
  <xsl:template match="/">
    <div class="tabs">
      <xsl:for-each select="/panels/panel">
        <a href="/panel/{id}">
          <xsl:if test="id = $panelId"><xsl:attribute name="class">selected</xsl:attribute></xsl:if>
          <xsl:value-of select="title"/>
        </a>
      </xsl:for-each>
    </div>
  </xsl:template>
</xsl:stylesheet>
