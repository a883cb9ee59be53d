// Stand-in for the engine's parsed property reference: "Page.List(2).Name" as nodes, each a name
// with an optional subscript (a 1-based index, <APPEND>, <LAST> or a group key).
package com.lanritec.pegarules.data.external.clipboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface PropertyReference {
    interface I {
        int size();

        String getNodeName(int aIndex);

        /** The subscript of a node, or null when it has none. */
        String getSubscriptString(int aIndex);

        /** The subscript of a node as a 1-based index; 0 when it is not a number. */
        int getSubscriptInt(int aIndex);

        boolean isRelative();

        boolean hasSubscripts();

        I subReference(int aFrom, int aTo);

        I removeLastProperty();

        String getEntryHandle();
    }

    /** Parses a reference; a leading dot marks it relative to the page it is read on. */
    static I parse(String aReference) {
        String text = aReference == null ? "" : aReference.trim();
        boolean relative = text.startsWith(".");
        if (relative) {
            text = text.substring(1);
        }
        List<String[]> nodes = new ArrayList<>();
        int depth = 0;
        StringBuilder part = new StringBuilder();
        for (char c : (text + ".").toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == '.' && depth == 0) {
                String node = part.toString();
                part.setLength(0);
                if (node.isEmpty()) {
                    continue;
                }
                int open = node.indexOf('(');
                if (open > 0 && node.endsWith(")")) {
                    nodes.add(new String[] {node.substring(0, open), node.substring(open + 1, node.length() - 1)});
                } else {
                    nodes.add(new String[] {node, null});
                }
            } else {
                part.append(c);
            }
        }
        return new Parsed(nodes, relative);
    }

    /** The parsed form of a reference. */
    final class Parsed implements I {
        private final List<String[]> nodes;
        private final boolean relative;

        Parsed(List<String[]> aNodes, boolean aRelative) {
            nodes = Collections.unmodifiableList(aNodes);
            relative = aRelative;
        }

        @Override
        public int size() {
            return nodes.size();
        }

        @Override
        public String getNodeName(int aIndex) {
            return nodes.get(aIndex)[0];
        }

        @Override
        public String getSubscriptString(int aIndex) {
            return nodes.get(aIndex)[1];
        }

        @Override
        public int getSubscriptInt(int aIndex) {
            String subscript = nodes.get(aIndex)[1];
            return subscript != null && subscript.matches("\\d+") ? Integer.parseInt(subscript) : 0;
        }

        @Override
        public boolean isRelative() {
            return relative;
        }

        @Override
        public boolean hasSubscripts() {
            return nodes.stream().anyMatch(node -> node[1] != null);
        }

        @Override
        public I subReference(int aFrom, int aTo) {
            return new Parsed(new ArrayList<>(nodes.subList(aFrom, aTo)), true);
        }

        @Override
        public I removeLastProperty() {
            return subReference(0, Math.max(0, nodes.size() - 1));
        }

        @Override
        public String getEntryHandle() {
            return toString().startsWith(".") ? toString().substring(1) : toString();
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < nodes.size(); i++) {
                if (i > 0 || relative) {
                    text.append('.');
                }
                text.append(nodes.get(i)[0]);
                if (nodes.get(i)[1] != null) {
                    text.append('(').append(nodes.get(i)[1]).append(')');
                }
            }
            return text.toString();
        }
    }
}
