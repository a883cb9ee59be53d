// Stand-in for the engine's clipboard utilities: the page encodings (stream, JSON, XML) and message text.
package com.lanritec.pegarules.data.external.clipboard;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.pegarules.priv.clipboard.PegaClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.InvalidStreamError;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.utils.internal.TypeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public interface ClipboardUtilities {

    /** The messages, one per line; with aWithSourceIds each line starts with its source id and a tab. */
    static String messageListToString(List aMessages, boolean aWithSourceIds) {
        StringBuilder text = new StringBuilder();
        for (Object entry : aMessages) {
            String line;
            if (entry instanceof String[]) {
                String[] message = (String[]) entry;
                line = aWithSourceIds && message[0] != null ? message[0] + "\t" + message[1] : message[1];
            } else {
                line = String.valueOf(entry);
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
        return text.toString();
    }

    /** The utilities as the feature factory hands them out. */
    class StaticI {
        private static final ObjectMapper JSON = new ObjectMapper();

        private static PageDataProvider data(ClipboardPage aPage) {
            return ((PropertyInternal) ((ClipboardPageAPI) aPage).getReduxPage()).getDataProvider() instanceof PageDataProvider
                    ? (PageDataProvider) ((PropertyInternal) ((ClipboardPageAPI) aPage).getReduxPage()).getDataProvider() : null;
        }

        /** The stream form: the page's data, serialized. */
        public byte[] encode(ClipboardPage aPage, char aVersion, boolean aSortProperties, PageEncodeParameters aParameters) {
            // The version, sort flag and parameters are ignored in this stub, and the bytes are
            // plain Java serialization of the page's data, whereas the engine writes its own
            // stream format shaped by those arguments.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(data(aPage));
            } catch (IOException e) {
                throw new InvalidStreamError("page cannot be encoded: " + e);
            }
            return bytes.toByteArray();
        }

        public StorageStream create(byte[] aBytes, boolean aCompressed, Object aOwner) {
            return () -> aBytes;
        }

        /** The page as a JSON object: pages as objects, lists as arrays, scalars in their string form. */
        public String getJson(ClipboardPageAPI aPage, boolean aForDisplay, StringMap aOptions) {
            boolean allowEmpty = aOptions != null
                    && "true".equals(aOptions.getString(PegaClipboardPage.JsonFormatOptions.ALLOW_EMPTY_PROPERTIES.toString()));
            try {
                return JSON.writeValueAsString(toJava(data(aPage), allowEmpty));
            } catch (JsonProcessingException e) {
                throw new InvalidStreamError("page cannot be written as JSON: " + e);
            }
        }

        private static Object toJava(DataProvider aData, boolean aAllowEmpty) {
            if (aData instanceof PageDataProvider) {
                Map<String, Object> page = new LinkedHashMap<>();
                ((PageDataProvider) aData).accept((name, value) -> {
                    Object converted = toJava(value, aAllowEmpty);
                    if (aAllowEmpty || !"".equals(converted)) {
                        page.put(name, converted);
                    }
                });
                return page;
            } else if (aData instanceof ListDataProvider) {
                List<Object> list = new ArrayList<>();
                aData.accept((index, value) -> list.add(toJava(value, aAllowEmpty)));
                return list;
            }
            Object value = aData == null ? null : ((ScalarDataProvider) aData).getValue();
            return TypeUtils.anyToPega('?', value);
        }

        /** The page as XML: one element per property, list elements repeated under their list's name. */
        public String getXML(ClipboardPageAPI aPage, String aReference) {
            StringBuilder xml = new StringBuilder("<pagedata>");
            appendXML(data(aPage), xml);
            return xml.append("</pagedata>").toString();
        }

        public String getXML(ClipboardPageAPI aPage, byte aOption, boolean aSortProperties, boolean aSerializeJavaProperties,
                             boolean aIncludeHeader, boolean aIncludeMessages, Object aReserved1, Object aReserved2,
                             boolean aProcessRuleMessages, boolean aSerializeJavaObjects) {
            // Every option is dropped in this stub, so the output never gains a header, messages
            // or sorted properties, whereas the engine's overload applies each of these flags to
            // the XML it writes.
            return getXML(aPage, null);
        }

        private static void appendXML(DataProvider aData, StringBuilder aXml) {
            ((PageDataProvider) aData).accept((name, value) -> {
                if (value instanceof ListDataProvider) {
                    value.accept((index, element) -> appendElement(name, element, aXml));
                } else {
                    appendElement(name, value, aXml);
                }
            });
        }

        private static void appendElement(String aName, DataProvider aValue, StringBuilder aXml) {
            aXml.append('<').append(aName).append('>');
            if (aValue instanceof PageDataProvider) {
                appendXML(aValue, aXml);
            } else {
                String text = String.valueOf(TypeUtils.anyToPega('?', ((ScalarDataProvider) aValue).getValue()));
                aXml.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            }
            aXml.append("</").append(aName).append('>');
        }

        /**
         * The engine's legacy page, for JSON adoption: it holds what adoptJSONArray / adoptJSONObject
         * parsed as a map of names to values (strings, maps for pages, lists for lists) that putAll
         * reads; it is no clipboard page otherwise.
         */
        public ClipboardPage acquireLegacyPage() {
            Map<String, Object> parsed = new LinkedHashMap<>();
            return (ClipboardPage) Proxy.newProxyInstance(ClipboardPage.class.getClassLoader(), new Class<?>[] {ClipboardPageAPI.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.startsWith("adoptJSON")) {
                        try {
                            Object value = JSON.readValue((String) args[0], Object.class);
                            String reference = args.length > 1 && args[1] instanceof String ? (String) args[1] : null;
                            if (value instanceof Map) {
                                parsed.putAll((Map<String, Object>) value);
                            } else if (reference != null && !reference.isEmpty()) {
                                parsed.put(reference.startsWith(".") ? reference.substring(1) : reference, value);
                            } else {
                                throw new InvalidStreamError("a JSON array needs a reference");
                            }
                        } catch (JsonProcessingException e) {
                            throw new InvalidStreamError("invalid JSON: " + e.getOriginalMessage());
                        }
                        return null;
                    }
                    if (method.getDeclaringClass() == Map.class || method.getDeclaringClass() == Object.class) {
                        return method.invoke(parsed, args);
                    }
                    throw new UnsupportedOperationException(name + " on a JSON holder page");
                });
        }
    }
}
