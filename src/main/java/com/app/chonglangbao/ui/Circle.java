/*
 * Plain holder pairing a radius with a center coordinate array.
 */
package com.app.chonglangbao.ui;

public class Circle {
    public float radius;
    public float[] center;
}
