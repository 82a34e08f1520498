package com.pellania.framework.screen;

public interface Shapes {
    /**
     * Plain mutable edge coordinates; nothing keeps left below right or top below bottom. As a
     * touch event it holds type (0 down, 2 drag, 1 up) and the view position x, y.
     */
    public static class Bounds {
        public int left;
        public int top;
        public int right;
        public int bottom;
        public int type;
        public int x;
        public int y;
    }

}
