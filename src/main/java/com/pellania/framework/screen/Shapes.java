package com.pellania.framework.screen;

public interface Shapes {
    /**
     * Plain mutable edge coordinates; nothing keeps left below right or top below bottom.
     */
    public static class Bounds {
        public int left;
        public int top;
        public int right;
        public int bottom;
    }

}
