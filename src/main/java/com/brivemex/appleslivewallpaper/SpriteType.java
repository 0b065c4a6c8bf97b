/*
 * Names the kinds of sprite that a SpriteParameters can hold as its type.
 */
package com.brivemex.appleslivewallpaper;

enum SpriteType {STAR, CLOUD, LEAF, FIREFLY, BIRD, BUTTERFLY, DRAGONFLY, BUBBLE, DIAMOND,
                 FLOWER, HEART, SNOW, FISH, COFFEE, NUT, RAIN, PUMPKIN, SPIDER, BAT,
                 METEOR, SNOWFALL, PETALS, STATIC}
