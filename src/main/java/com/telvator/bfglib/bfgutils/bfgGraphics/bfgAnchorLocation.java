package com.telvator.bfglib.bfgutils.bfgGraphics;

/**
 * Where something sits along one axis of its parent: at the start (left or top), the middle, or
 * the end (right or bottom).
 */
public enum bfgAnchorLocation {
    MIN,
    CENTER,
    MAX
}
