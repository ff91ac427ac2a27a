/*
 * Wraps the platform XmlSerializer from Xml.newSerializer() behind a public constructor and passes
 * each call straight through to that one inner instance. The wrapper keeps no state of its own:
 * features, properties, output target, tag depth and current namespace all live in the inner
 * serializer. The usual XmlSerializer order still applies: setOutput, then startDocument, then
 * tags and text, then endDocument and flush.
 */
package com.seltatra.gaia.helper.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * An XmlSerializer that can be made with new. It hands every call to the platform serializer
 * from android.util.Xml.newSerializer().
 */
public class FastXmlSerializer implements XmlSerializer {

    /**
     * Each wrapper asks for its own inner serializer when it is constructed. No other field
     * exists, so everything the wrapper reports comes from this object.
     */
    private final XmlSerializer serializer = Xml.newSerializer();

    @Override
    public void setFeature(String name, boolean state) {
        serializer.setFeature(name, state);
    }

    @Override
    public boolean getFeature(String name) {
        return serializer.getFeature(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        serializer.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) {
        return serializer.getProperty(name);
    }

    /**
     * The encoding is handed on as given. With an OutputStream target, the inner serializer turns
     * characters into bytes in that encoding.
     */
    @Override
    public void setOutput(OutputStream os, String encoding) throws IOException {
        serializer.setOutput(os, encoding);
    }

    @Override
    public void setOutput(Writer writer) throws IOException {
        serializer.setOutput(writer);
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        serializer.startDocument(encoding, standalone);
    }

    @Override
    public void endDocument() throws IOException {
        serializer.endDocument();
    }

    @Override
    public void setPrefix(String prefix, String namespace) throws IOException {
        serializer.setPrefix(prefix, namespace);
    }

    /**
     * With generatePrefix true, the inner serializer may create and bind a prefix for an unbound
     * namespace. With false, it returns null for one.
     */
    @Override
    public String getPrefix(String namespace, boolean generatePrefix) {
        return serializer.getPrefix(namespace, generatePrefix);
    }

    /**
     * Depth counts the open tags: 0 before the first startTag, 1 inside it, and 0 again after its
     * matching endTag.
     */
    @Override
    public int getDepth() {
        return serializer.getDepth();
    }

    @Override
    public String getNamespace() {
        return serializer.getNamespace();
    }

    @Override
    public String getName() {
        return serializer.getName();
    }

    /**
     * The chaining methods return this rather than the inner serializer's return value. A chain
     * such as startTag(...).attribute(...).text(...) therefore keeps going through the wrapper.
     */
    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        serializer.startTag(namespace, name);
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
        serializer.attribute(namespace, name, value);
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        serializer.endTag(namespace, name);
        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        serializer.text(text);
        return this;
    }

    /**
     * Only buf[start] through buf[start + len - 1] are written; for example, start 2 and len 3
     * writes buf[2], buf[3] and buf[4].
     */
    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        serializer.text(buf, start, len);
        return this;
    }

    @Override
    public void cdsect(String text) throws IOException {
        serializer.cdsect(text);
    }

    @Override
    public void entityRef(String text) throws IOException {
        serializer.entityRef(text);
    }

    @Override
    public void processingInstruction(String text) throws IOException {
        serializer.processingInstruction(text);
    }

    @Override
    public void comment(String text) throws IOException {
        serializer.comment(text);
    }

    @Override
    public void docdecl(String text) throws IOException {
        serializer.docdecl(text);
    }

    @Override
    public void ignorableWhitespace(String text) throws IOException {
        serializer.ignorableWhitespace(text);
    }

    /**
     * The inner serializer may buffer output, so call this before reading what reached the stream
     * or writer given to setOutput.
     */
    @Override
    public void flush() throws IOException {
        serializer.flush();
    }
}
