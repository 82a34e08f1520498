package com.pellania.framework.screen;

public interface Shapes {
    /**
     * Plain mutable edge coordinates; nothing keeps left below right or top below bottom. As a
     * touch event it holds type (MotionEvent's ACTION_DOWN, ACTION_MOVE or ACTION_UP) and the view
     * position x, y.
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
