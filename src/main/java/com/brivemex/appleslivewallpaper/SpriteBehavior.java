/*
 * Lists the behaviors a sprite's parameters can hold.
 */
package com.brivemex.appleslivewallpaper;

enum SpriteBehavior {DEFAULT, ROTATE, PENDULUM, PRESS, SCALE, FIREWORK, STAMP}
