/*
 * Orders array positions by the strings stored at them, so sorting the output of indices() gives a
 * sorted order without moving names.
 */
package app.bible.ui;

public class IndexComparator implements java.util.Comparator<Integer> {
        private final String[] names;

        public IndexComparator(String[] names) {
            this.names = names;
        }

        @Override
        public int compare(Integer i1, Integer i2) {
            // Uses String.compareTo, so the ordering is case-sensitive: "Z" sorts before "a".
            return names[i1].compareTo(names[i2]);
        }

        /**
         * For names {"b","a","c"} this returns {0,1,2}, which sorts with this comparator to
         * {1,0,2}.
         */
        public Integer[] indices() {
            Integer[] indices = new Integer[names.length];
            for (int i = 0; i < names.length; i++) indices[i] = i;
            return indices;
        }
    }
