<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows an XML document as escaped text in XHTML, as its source reads (text and attribute values with their entity references); each element, comment and processing instruction sits in a div indented from its parent's. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" omit-xml-declaration="yes"/>

	<xsl:template match="/">
		<div class="xmlverbatim"><xsl:apply-templates/></div>
	</xsl:template>

	<xsl:template match="*">
		<div style="margin-left:1em">
			<xsl:text>&lt;</xsl:text><xsl:value-of select="name()"/>
			<xsl:variable name="inherited" select="../namespace::*"/>
			<xsl:for-each select="namespace::*[name() != 'xml']">
				<xsl:if test="not($inherited[name() = name(current()) and . = current()])">
					<xsl:text> xmlns</xsl:text><xsl:if test="name()">:<xsl:value-of select="name()"/></xsl:if>="<xsl:value-of select="."/>"</xsl:if>
			</xsl:for-each>
			<xsl:for-each select="@*"><xsl:text> </xsl:text><xsl:value-of select="name()"/>="<xsl:call-template name="escape"><xsl:with-param name="chars" select="'&amp;&lt;&gt;&quot;'"/></xsl:call-template>"</xsl:for-each>
			<xsl:choose>
				<xsl:when test="node()">&gt;<xsl:apply-templates/>&lt;/<xsl:value-of select="name()"/>&gt;</xsl:when>
				<xsl:otherwise>/&gt;</xsl:otherwise>
			</xsl:choose>
		</div>
	</xsl:template>

	<xsl:template match="text()[not(normalize-space())]"/>

	<xsl:template match="text()">
		<xsl:call-template name="escape"/>
	</xsl:template>

	<!-- $s as its source reads: each of $chars written as its entity reference. -->
	<xsl:template name="escape">
		<xsl:param name="s" select="string(.)"/>
		<xsl:param name="chars" select="'&amp;&lt;&gt;'"/>
		<xsl:variable name="c" select="substring($chars, 1, 1)"/>
		<xsl:choose>
			<xsl:when test="not($c)"><xsl:value-of select="$s"/></xsl:when>
			<xsl:when test="contains($s, $c)">
				<xsl:call-template name="escape"><xsl:with-param name="s" select="substring-before($s, $c)"/><xsl:with-param name="chars" select="substring($chars, 2)"/></xsl:call-template>
				<xsl:value-of select="concat('&amp;', substring-before(substring-after('&amp;amp;&lt;lt;&gt;gt;&quot;quot;', $c), ';'), ';')"/>
				<xsl:call-template name="escape"><xsl:with-param name="s" select="substring-after($s, $c)"/><xsl:with-param name="chars" select="$chars"/></xsl:call-template>
			</xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="escape"><xsl:with-param name="s" select="$s"/><xsl:with-param name="chars" select="substring($chars, 2)"/></xsl:call-template>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="comment()">
		<div style="margin-left:1em">&lt;!--<xsl:value-of select="."/>--&gt;</div>
	</xsl:template>

	<xsl:template match="processing-instruction()">
		<div style="margin-left:1em">&lt;?<xsl:value-of select="name()"/><xsl:text> </xsl:text><xsl:value-of select="."/>?&gt;</div>
	</xsl:template>
</xsl:stylesheet>
