/*
 * Moves and draws one animated wallpaper sprite whose bitmap is a horizontal strip of equal
 * frames. A sprite either moves freely with a per-frame velocity or is anchored by percent offsets
 * from the screen center or by an edge keyword in its name. Each frame the caller invokes render,
 * which first runs doLogic. doLogic wraps or bounces the sprite at the screen edges according to
 * its SpriteType, advances the animation frame on a timer, and applies the velocity, any temporary
 * impulse and a type-specific path. render then stacks canvas transforms between save and restore
 * (scale, pendulum swing, spin, heading, clock-hand angle) and draws the current frame. Position,
 * speeds, angles and alpha live in the instance and change on every render call, and setters let a
 * controller start impulses, toggle activity or re-place the sprite after a display change.
 */
package com.brivemex.appleslivewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.icu.util.Calendar;
import android.os.Build;

import java.util.Random;

public class Sprite {

    /**
     * xDelta and yDelta are the per-frame pixel velocity; edge bounces and random path changes
     * flip their signs. xDirection keeps the sign of xDelta as it was at construction, for the
     * bird mirroring check in render.
     */
    private int layerID, spriteWidth, spriteHeight, yDelta, xDelta, xDirection, alpha;

    /**
     * tempCounter drives a decaying impulse: while it is positive, doLogic adds tempXDirection and
     * tempYDirection times the counter and then decrements it, so counter 3 with direction 2 adds
     * 6, 4, then 2 pixels. frameCurrent indexes into frameCount equal-width frames.
     */
    private int tempCounter, tempYDirection, tempXDirection, frameCurrent, frameCount;

    /**
     * PRESS behavior state: expansion grows by expansionDelta until it passes 0.1, then shrinks
     * until it drops below 0.01, and feeds the squash scale in render.
     */
    private float expansion, expansionDelta;

    /**
     * scaleRatio is the uniform draw scale for random-trajectory sprites. angleRatio is the spin
     * direction, -1 or 1, which is multiplied by angleDelta and added to angleCurrent each frame.
     */
    private float scaleRatio, angleRatio;

    private Random randomGenerator;

    /**
     * position is the top-left corner before the scroll offset is added. coordinates holds percent
     * offsets from the screen center for anchored sprites and stays null for free movers, which
     * also makes render ignore xOffset for them.
     */
    private Point position, coordinates;

    private Bitmap spriteBitmap;

    private Paint paint, paintSpider;

    /**
     * timer is the time the animation frame last advanced, and frameLifeTime is the minimum number
     * of milliseconds between frames. spiderStop records when a spider turned at its lowest point.
     */
    private long timer, frameLifeTime, started, spiderStop;

    private Rect drawRect;

    /**
     * isDrawed becomes true once the FIREWORK behavior has drawn the bitmap itself, so the plain
     * draw at the end of render is skipped from then on.
     */
    private boolean isActive, rotating, swinging, expand, isRandom, isDrawed;

    private SpriteParameters spriteParameters;

    private Boolean trajectoryRandom, trajectorySin;

    private int displayWidth, displayHeight;

    /**
     * These are radians per pixel for the sine paths. factorX spans one full period across the
     * display width. factorY spans one period across the height, or across half the height (two
     * periods) for bubbles and snow.
     */
    private double factorX, factorY, trajectory;

    /**
     * sx is the current horizontal scale for the SCALE behavior and sweeps between about -1 and 1.
     * sxdelta is its per-frame step, derived from yDelta.
     */
    private float sx, sxdelta;

    private int[] signs = {-1, 1};

    /**
     * Pendulum state in radians: angle starts at a quarter turn and is integrated in render from
     * angleAccel and angleVelocity. amplitude turns it into drawn degrees, so the first tilt is
     * about 15.7 degrees.
     */
    float angle = (float) (Math.PI / 2);

    float amplitude = 10f;

    float angleVelocity = 0;

    float angleAccel;

    /**
     * Time step for both the pendulum and the spin increment; the layered constructor replaces it
     * with 0.3 to 0.6.
     */
    float angleDelta = 0.5f;

    /**
     * Accumulated spin in degrees. Only the ROTATE step in render changes it, and the pendulum
     * limits in doLogic read it.
     */
    private float angleCurrent;

    /**
     * Builds a sprite that flies from (startx, starty) toward (endx, endy). The difference becomes
     * the per-frame velocity, so start (100, 0) and end (103, 5) moves 3 right and 5 down each
     * frame. layerID and frameLifeTime stay 0 and coordinates stays null.
     */
    public Sprite(Context mContext, Bitmap bitmap, SpriteParameters sp, int displayWidth, int displayHeight,
                  float size, int endx, int endy, int startx, int starty) {
        spriteParameters = sp;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        randomGenerator = new Random();
        trajectoryRandom = false;
        spriteWidth = 0;
        spriteHeight = 0;
        timer = 0;
        paint = new Paint();
        frameCurrent = 0;
        frameCount = sp.getFrames();
        drawRect = new Rect(0, 0, 0, 0);
        spriteBitmap = bitmap;
        spriteHeight = spriteBitmap.getHeight();
        // Frames sit side by side in one strip, so each frame is the bitmap width divided by the
        // frame count, rounded half up: 500 px and 3 frames give 167.
        spriteWidth = round((double) spriteBitmap.getWidth() / (double) frameCount);
        drawRect = new Rect(0, 0, spriteWidth, spriteHeight);
        xDelta = endx - startx;
        yDelta = endy - starty;
        // A zero axis speed is replaced by a random one with a random sign. nextInt needs a
        // positive bound, so these branches need displayHeight of at least 300.
        if (xDelta == 0) {
            // Below size 6 the fast axis is horizontal, at displayHeight/300 plus up to the same
            // again, and the vertical speed stays under displayHeight/100; from size 6 the two
            // axes swap. With displayHeight 1800 the fast axis gets 6 to 11 pixels.
            if (size < 6) {
                xDelta = (displayHeight / 300 + randomGenerator.nextInt(displayHeight / 300)) * signs[randomGenerator.nextInt(2)];
            } else {
                xDelta = (randomGenerator.nextInt(displayHeight / 100)) * (signs[randomGenerator.nextInt(2)]);
            }
        }
        if (yDelta == 0) {
            if (size < 6) {
                yDelta = (randomGenerator.nextInt(displayHeight / 100)) * (signs[randomGenerator.nextInt(2)]);
            } else {
                yDelta = (displayHeight / 300 + randomGenerator.nextInt(displayHeight / 300)) * signs[randomGenerator.nextInt(2)];
            }
        }
        alpha = 255;
        angleRatio = signs[randomGenerator.nextInt(2)];
        // Null entries are skipped; ROTATE and PENDULUM only set the flags that doLogic and render
        // read.
        for (SpriteBehavior sb : sp.getBehaviors()) {
            if (sb == null) continue;
            if (sb.equals(SpriteBehavior.ROTATE)) {
                rotating = true;
            } else if (sb.equals(SpriteBehavior.PENDULUM)) swinging = true;
        }
        isActive = true;
        if (spriteParameters.getName().contains("_random")) {
            isRandom = true;
        } else {
            isRandom = false;
        }
        position = new Point(startx, starty);
        // Creation time in milliseconds, returned by getStarted.
        started = System.currentTimeMillis();
        trajectorySin = false;
        if (sp.isTrajectorySin())
            trajectorySin = true;
        trajectory = 2 * Math.PI;
        factorX = trajectory / displayWidth;
        if (sp.getType().equals(SpriteType.BUBBLE)) {
            factorY = trajectory / (displayHeight / 2);
        } else if (sp.getType().equals(SpriteType.SNOW)) {
            factorY = trajectory / (displayHeight / 2);
        } else {
            factorY = trajectory / displayHeight;
        }
    }

    /**
     * Builds a layered sprite from its parameters. If the parameters carry a position, the sprite
     * is anchored: its speed and delay are used as given, and its placement is computed once the
     * bitmap size is known. Any other sprite starts at a random point and gets speeds and a frame
     * delay derived from gravity and wind. A positive oldDisplaywidth places anchored sprites
     * relative to that earlier display size.
     */
    public Sprite(Context mContext, int layerID, Bitmap bitmap, SpriteParameters sp, int displayWidth, int displayHeight, int oldDisplaywidth, int oldDisplayHeight) {
        this.layerID = layerID;
        trajectoryRandom = false;
        yDelta = 0;
        xDelta = 0;
        timer = 0;
        frameLifeTime = 0;
        tempYDirection = 0;
        tempXDirection = 0;
        tempCounter = 0;
        spriteWidth = 0;
        spriteHeight = 0;
        spriteParameters = sp;
        sx = 1;
        randomGenerator = new Random();
        trajectorySin = false;
        paintSpider = new Paint();
        paintSpider.setColor(Color.BLACK);
        paintSpider.setStrokeWidth(2);
        paint = new Paint();
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        isActive = true;
        signs = new int[]{-1, 1};
        scaleRatio = 1f;
        // (0..3 + 3) / 10 gives a pendulum and spin step of 0.3, 0.4, 0.5 or 0.6.
        angleDelta = ((randomGenerator.nextInt(4) + 3f) / 10);
        if (spriteParameters.isTrajectorySin())
            trajectorySin = true;
        // Spiders get a fresh gravity of 5 to 8 before the deltas below read it.
        if (spriteParameters.getType().equals(SpriteType.SPIDER))
            spriteParameters.setGravity(randomGenerator.nextInt(4) + 5);
        if (spriteParameters.getPosition() != null) {
            coordinates = new Point(spriteParameters.getPosition().x, spriteParameters.getPosition().y);
            yDelta = spriteParameters.getGravity();
            xDelta = spriteParameters.getWind();
            frameLifeTime = spriteParameters.getDelay();
        } else {
            // Clouds and birds start in the top quarter of the screen; other free sprites can
            // start anywhere on it.
            if (spriteParameters.getType().equals(SpriteType.CLOUD) || spriteParameters.getType().equals(SpriteType.BIRD)) {
                position = new Point(randomGenerator.nextInt(displayWidth), randomGenerator.nextInt(displayHeight / 4));
            } else {
                position = new Point(randomGenerator.nextInt(displayWidth), randomGenerator.nextInt(displayHeight));
            }
            if (spriteParameters.isTrajectoryRandom()) {
                trajectoryRandom = true;
                // Draw scale of 0.5 to 1.0 in steps of 0.1.
                scaleRatio = (5 + randomGenerator.nextInt(6)) / 10f;
                if (spriteParameters.getType().equals(SpriteType.RAIN)) {
                    yDelta = spriteParameters.getGravity();
                    xDelta = spriteParameters.getWind();
                } else {
                    // Non-rain random sprites get 1 to 2 times the configured speed, truncated, so
                    // gravity 4 gives 4 to 7.
                    yDelta = (int) (spriteParameters.getGravity() * (1d + randomGenerator.nextDouble()));
                    xDelta = (int) (spriteParameters.getWind() * (1d + randomGenerator.nextDouble()));
                }
                if (isRandom) {
                    frameLifeTime = spriteParameters.getDelay() + randomGenerator.nextInt(50) * signs[randomGenerator.nextInt(2)];
                } else {
                    // Faster sprites animate faster: a delay of 200 with yDelta 5 and xDelta 3
                    // gives 200 - 80 = 120 ms per frame.
                    frameLifeTime = spriteParameters.getDelay() - (yDelta + xDelta) * 10;
                }
            } else {
                trajectoryRandom = false;
                if (spriteParameters.getType().equals(SpriteType.FISH) || spriteParameters.getType().equals(SpriteType.BIRD)) {
                    yDelta = spriteParameters.getGravity();
                    // Fish and birds get 0 to 2 extra pixels of speed away from zero with the sign
                    // kept; a zero speed stays zero.
                    if (yDelta > 0) yDelta += randomGenerator.nextInt(3);
                    else if (yDelta < 0) yDelta -= randomGenerator.nextInt(3);
                    xDelta = spriteParameters.getWind();
                    if (xDelta > 0) xDelta += randomGenerator.nextInt(3);
                    else if (xDelta < 0) xDelta -= randomGenerator.nextInt(3);
                } else {
                    yDelta = spriteParameters.getGravity();
                    xDelta = spriteParameters.getWind();
                }
                // Non-random fish keep frameLifeTime 0, so their frame advances on any doLogic
                // call made in a later millisecond.
                if (!spriteParameters.getType().equals(SpriteType.FISH))
                    frameLifeTime = spriteParameters.getDelay() - (yDelta + xDelta) * 10;
            }
        }
        // Step for the SCALE behavior: yDelta 5 gives -0.05, so sx takes 40 frames to go from 1 to
        // -1. yDelta 0 leaves sx fixed at 1.
        sxdelta = yDelta * -0.01f;
        if (xDelta > 0) xDirection = 1;
        else if (xDelta < 0) xDirection = -1;
        else xDirection = 0;
        alpha = 255;
        // Sun layers take their spin direction from the parity of layerID, so neighbouring layers
        // turn opposite ways; other sprites pick a direction at random.
        if (sp.getName().contains("_sun")) {
            if (layerID % 2 == 0) angleRatio = 1;
            else angleRatio = -1;
        } else angleRatio = signs[randomGenerator.nextInt(2)];
        expansion = 0;
        expand = true;
        expansionDelta = randomGenerator.nextInt(3) / 10 + 0.01f;
        // A _random name overrides any delay chosen above with the configured delay plus or minus
        // up to 49 ms.
        if (sp.getName().contains("_random")) {
            isRandom = true;
            frameLifeTime = spriteParameters.getDelay() + signs[randomGenerator.nextInt(2)] * randomGenerator.nextInt(50);
        } else isRandom = false;
        frameCurrent = 0;
        for (SpriteBehavior sb : sp.getBehaviors()) {
            if (sb == null) continue;
            if (sb.equals(SpriteBehavior.ROTATE)) {
                rotating = true;
            } else if (sb.equals(SpriteBehavior.PENDULUM)) swinging = true;
        }
        frameCount = sp.getFrames();
        drawRect = new Rect(0, 0, 0, 0);
        spriteBitmap = bitmap;
        spriteHeight = spriteBitmap.getHeight();
        spriteWidth = round((double) spriteBitmap.getWidth() / (double) frameCount);
        drawRect = new Rect(0, 0, spriteWidth, spriteHeight);
        // Anchored placement runs here because it needs spriteWidth and spriteHeight. A name
        // containing _left, _top, _right or _bottom centers the sprite on that edge, checked in
        // that order. Otherwise coordinates are percent offsets of the sprite center from the
        // screen center.
        if (spriteParameters.getPosition() != null) {
            if (spriteParameters.getName().contains("_left")) {
                position = new Point(0, (displayHeight / 2) - (spriteHeight / 2));
            } else if (spriteParameters.getName().contains("_top"))
                position = new Point((displayWidth / 2) - (spriteWidth / 2), 0);
            else if (spriteParameters.getName().contains("_right")) {
                position = new Point(displayWidth - spriteWidth, (displayHeight / 2) - (spriteHeight / 2));
            } else if (spriteParameters.getName().contains("_bottom")) {
                position = new Point((displayWidth / 2) - (spriteWidth / 2), displayHeight - spriteHeight);
            } else if (oldDisplaywidth > 0) {
                // With an earlier display size, the offset is measured on the old size and shifted
                // by half the size change, which keeps the pixel distance from the center. Old
                // width 1200, new width 1000, x of -20 and sprite width 100 give -240 + 600 - 100
                // - 50 = 210; the sprite center at 260 is 240 left of the new center at 500.
                position = new Point(((oldDisplaywidth * coordinates.x) / 100) + (oldDisplaywidth / 2) - ((oldDisplaywidth - displayWidth) / 2) - spriteWidth / 2,
                        ((oldDisplayHeight * coordinates.y) / 100) + (oldDisplayHeight / 2) - (spriteHeight / 2) - (oldDisplayHeight - displayHeight) / 2);
            } else {
                // Width 1000, x of -20 and sprite width 100 give -200 + 500 - 50 = 250, putting
                // the sprite center 200 px left of the screen center.
                position = new Point(((displayWidth * coordinates.x) / 100) + (displayWidth / 2) - (spriteWidth / 2),
                        ((displayHeight * coordinates.y) / 100) + (displayHeight / 2) - (spriteHeight / 2));
            }
        }
        trajectory = 2 * Math.PI;
        factorX = trajectory / displayWidth;
        if (sp.getType().equals(SpriteType.BUBBLE)) {
            factorY = trajectory / (displayHeight / 2);
        } else if (sp.getType().equals(SpriteType.SNOW)) {
            factorY = trajectory / (displayHeight / 2);
        } else {
            factorY = trajectory / displayHeight;
        }
    }

    /**
     * Rounds half up by truncating and comparing the fraction, which holds for the non-negative
     * ratios passed in here: 83.33 gives 83 and 166.67 gives 167.
     */
    private int round(double d) {
        int i = (int) d;
        if (d - i < 0.5d)
            return i;
        else
            return i + 1;
    }

    /**
     * Heading in degrees, turned so that moving up is 0: atan2 of the step plus 90, wrapped into 0
     * to 359. Moving down (0, 5) gives 180, moving right gives 90 and moving left gives 270. While
     * an impulse is running, its direction decides the heading instead of the velocity.
     */
    private int getAngleNew() {
        int rotate = (int) Math.toDegrees(tempCounter > 0 ? Math.atan2(tempYDirection * tempCounter, tempXDirection * tempCounter) : Math.atan2(yDelta, xDelta)) + 90;
        return rotate < 0 ? rotate + 360 : rotate;
    }

    /**
     * Angle of the vector (x, y) plus 180 degrees, so (5, 0) gives 180. The butterfly passes its
     * vertical speed as x and its sideways drift as y.
     */
    private int getAngleNew(int x, int y) {
        int rotate = (int) Math.toDegrees(Math.atan2(y, x)) + 180;
        return rotate < 0 ? rotate + 360 : rotate;
    }

    /**
     * Advances one step of motion and must run before the sprite is drawn; render calls it with
     * the effective scroll offset. The order is edge handling, animation frame, impulse, velocity,
     * sine path, swing limits, spin wrap, then the type-specific path. An inactive sprite does
     * nothing.
     */
    public void doLogic(int xOffset) {
        if (!isActive) return;
        // Bats turn upward once they pass the middle of the screen.
        if (spriteParameters.getType().equals(SpriteType.BAT) && position.y > displayHeight / 2) {
            if (yDelta > 0) yDelta *= -1;
        }
        // When a sprite leaves the bottom while moving down, butterflies and bats bounce and snow
        // and rain restart two heights above the top at a random x. Other types restart far above
        // the top: with displayHeight 2000 that is y from -2999 to -1000.
        if (position.y > displayHeight && yDelta > 0) {
            if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
                yDelta *= -1;
            } else if (spriteParameters.getType().equals(SpriteType.BAT)) {
                yDelta *= -1;
            } else if (spriteParameters.getType().equals(SpriteType.SNOW) ||
                    spriteParameters.getType().equals(SpriteType.SNOWFALL) || spriteParameters.getType().equals(SpriteType.RAIN)) {
                setYPosition(-spriteHeight * 2);
                setXPosition(randomGenerator.nextInt(displayWidth));
            } else {
                setYPosition(-randomGenerator.nextInt(displayHeight) - displayHeight / 2);
                setXPosition(randomGenerator.nextInt(displayWidth));
            }
        } else if (position.y < -spriteHeight && yDelta < 0) {
            if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
                yDelta *= -1;
            } else if (spriteParameters.getType().equals(SpriteType.BAT)) {
                yDelta *= -1;
            } else if (spriteParameters.getType().equals(SpriteType.SPIDER)) {
                yDelta = randomGenerator.nextInt(4) + 5;
            } else if (spriteParameters.getType().equals(SpriteType.SNOW) ||
                    spriteParameters.getType().equals(SpriteType.SNOWFALL) || spriteParameters.getType().equals(SpriteType.RAIN)) {
                setYPosition(displayHeight + spriteHeight * 2);
                setXPosition(randomGenerator.nextInt(displayWidth));
            } else {
                setYPosition(displayHeight);
                setXPosition(randomGenerator.nextInt(displayWidth));
            }
        }

        // When a sprite leaves the right edge, birds reappear up to one screen width to the left
        // and bats return to the left edge in the upper half. Fish of a _group are deactivated and
        // parked left of the screen in the middle third of its height until setActive switches
        // them back on.
        if (position.x > displayWidth && xDelta > 0) {
            if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
                xDelta *= -1;
            } else if (spriteParameters.getType().equals(SpriteType.BIRD)) {
                setXPosition(-randomGenerator.nextInt(displayWidth));
            } else if (spriteParameters.getType().equals(SpriteType.SNOWFALL) || spriteParameters.getType().equals(SpriteType.SNOW)
                    || spriteParameters.getType().equals(SpriteType.RAIN)) {
                setYPosition(-spriteHeight * 2);
                setXPosition(randomGenerator.nextInt(displayWidth));
            } else if (spriteParameters.getType().equals(SpriteType.BAT)) {
                setXPosition(-spriteWidth);
                setYPosition(randomGenerator.nextInt(displayHeight / 2));
            } else if (spriteParameters.getType().equals(SpriteType.FISH) && spriteParameters.getName().contains("_group")) {
                isActive = false;
                setXPosition(-(spriteWidth + randomGenerator.nextInt(spriteWidth * 3)));
                setYPosition(displayHeight / 3 + randomGenerator.nextInt(displayHeight / 3));
            } else {
                setXPosition(-spriteWidth);
                if (isTrajectoryRandom()) setYPosition(randomGenerator.nextInt(displayHeight));
            }
        } else if (position.x < -spriteWidth && xDelta < 0) {
            if (spriteParameters.getType().equals(SpriteType.BUTTERFLY)) {
                xDelta *= -1;
            } else if (spriteParameters.getType().equals(SpriteType.BIRD)) {
                setXPosition(displayWidth - xOffset);
            } else if (spriteParameters.getType().equals(SpriteType.BAT)) {
                setXPosition(displayWidth - xOffset);
                setYPosition(randomGenerator.nextInt(displayHeight / 2));
            } else if (spriteParameters.getType().equals(SpriteType.SNOWFALL) || spriteParameters.getType().equals(SpriteType.SNOW)
                    || spriteParameters.getType().equals(SpriteType.RAIN)) {
                setYPosition(-spriteHeight * 2);
                setXPosition(randomGenerator.nextInt(displayWidth));
            } else if (spriteParameters.getType().equals(SpriteType.FISH) && spriteParameters.getName().contains("_group")) {
                isActive = false;
                setXPosition(displayWidth - xOffset + randomGenerator.nextInt(spriteWidth * 3));
                setYPosition(displayHeight / 3 + randomGenerator.nextInt(displayHeight / 3));
            } else {
                setXPosition(displayWidth - xOffset);
                if (isTrajectoryRandom()) setYPosition(randomGenerator.nextInt(displayHeight));
            }
        }
        // The frame advances only once more than frameLifeTime ms have passed since the last
        // advance. timer starts at 0, so the first call always advances.
        long currentTime = System.currentTimeMillis();
        if (spriteParameters.getType().equals(SpriteType.SPIDER)) {
            if (isActive && currentTime > timer + frameLifeTime) {
                timer = currentTime;
                frameCurrent++;
                if (frameCurrent >= frameCount) {
                    frameCurrent = 0;
                }
            }
        } else {
            if (currentTime > timer + frameLifeTime) {
                timer = currentTime;
                frameCurrent++;
                if (frameCurrent >= frameCount) {
                    frameCurrent = 0;
                }
            }
        }

        // Selects the current frame's column in the strip: 100 px frames with frameCurrent 2 give
        // 200 to 300.
        drawRect.left = frameCurrent * spriteWidth;
        drawRect.right = drawRect.left + spriteWidth;

        // Impulse step: adds direction times the remaining counter and counts down. Once the
        // counter reaches 0 the directions are cleared, so heading checks fall back to the
        // velocity.
        if (tempCounter > 0) {
            position.x += (tempXDirection * tempCounter);
            position.y += (tempYDirection * tempCounter);
            tempCounter--;
        } else if (tempCounter == 0) {
            tempXDirection = 0;
            tempYDirection = 0;
        }
        position.x += xDelta;
        position.y += yDelta;

        // The sine path adds yDelta again, so these sprites move vertically at twice their speed
        // on top of the sideways wave.
        if (trajectorySin) trajectorySin();

        // Pendulum sprites reverse spin direction at plus or minus 30 degrees (10 for pumpkins).
        // angleCurrent only changes when ROTATE is also set.
        if (swinging) {
            if (spriteParameters.getType().equals(SpriteType.PUMPKIN)) {
                if (angleCurrent >= 10) {
                    angleRatio = -1;
                } else if (angleCurrent <= -10) {
                    angleRatio = 1;
                }
            } else {
                if (angleCurrent >= 30) {
                    angleRatio = -1;
                } else if (angleCurrent <= -30) {
                    angleRatio = 1;
                }
            }
        }
        // Spinners reset angleCurrent to 0 after a full turn in either direction.
        if (rotating) if (angleCurrent >= 360 || angleCurrent <= -360) angleCurrent = 0;

        // Each type gets at most one extra path: fish, bubbles and snow add their own movement on
        // top of the velocity step above.
        if (spriteParameters.getType().equals(SpriteType.FISH)) trajectoryFish();
        else if (spriteParameters.getType().equals(SpriteType.BUBBLE)) trajectoryBubble();
        else if (spriteParameters.getType().equals(SpriteType.SNOW)) trajectorySnow();
        else if (spriteParameters.getType().equals(SpriteType.FIREFLY) ||
                spriteParameters.getType().equals(SpriteType.FLOWER) ||
                spriteParameters.getType().equals(SpriteType.HEART) ||
                spriteParameters.getType().equals(SpriteType.STAR))
            trajectoryRandom();
    }

    /**
     * Runs doLogic, then builds this frame's transforms between save and restore so that none of
     * them carry over to other drawing. Transforms accumulate in code order and the bitmap is
     * drawn last so it receives all of them. The exception is the FIREWORK draw, which happens
     * before the clock-hand rotation.
     */
    public void render(Canvas canvas, int xOffset) {
        if (!isActive) return;
        // Free sprites (no coordinates) ignore the scroll offset and stay fixed on screen while
        // the wallpaper scrolls.
        if (coordinates == null) xOffset = 0;
        doLogic(xOffset);
        // The destination rectangle is taken after doLogic, so it uses the updated position. The
        // butterfly path below still moves position but not this rectangle.
        Rect dest = new Rect(position.x + xOffset, position.y, position.x + xOffset + spriteWidth, position.y + spriteHeight);
        canvas.save();

        if (spriteParameters.getType().equals(SpriteType.BUTTERFLY))
            trajectoryButterfly(canvas, xOffset);
        if (trajectoryRandom)
            canvas.scale(scaleRatio, scaleRatio, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
        if (swinging) {
            // Semi-implicit Euler step of a pendulum: acceleration is -0.0981 times sin(angle),
            // then velocity is updated, then angle, each scaled by angleDelta. The angle times
            // amplitude is the tilt in degrees; pumpkins pivot on their bottom center and other
            // sprites on their center.
            angleAccel = (float) (-0.0981f * Math.sin(angle));
            angleVelocity += angleAccel * angleDelta;
            // обновляем угол
            angle += angleVelocity * angleDelta;
            if (spriteParameters.getType().equals(SpriteType.PUMPKIN))
                canvas.rotate(angle * amplitude, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight);
            else
                canvas.rotate(angle * amplitude, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
        }
        // The spin adds angleRatio times angleDelta to angleCurrent and rotates by the new value;
        // pumpkins pivot on their bottom center.
        if (rotating) {
            if (spriteParameters.getType().equals(SpriteType.PUMPKIN))
                canvas.rotate((angleCurrent += angleRatio * angleDelta), position.x + xOffset + spriteWidth / 2, position.y + spriteHeight);
            else
                canvas.rotate((angleCurrent += angleRatio * angleDelta), position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
        }

        // A bird pushed against its starting direction by an impulse is mirrored horizontally so
        // it faces the push.
        if (spriteParameters.getType().equals(SpriteType.BIRD) && tempCounter > 0) {
            if (tempXDirection != xDirection)
                canvas.scale(-1, 1, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
        } else if (spriteParameters.getType().equals(SpriteType.RAIN)) {
            // Rain falling straight down gets 180 - 180 = 0 and is drawn unrotated; wind tilts it
            // toward its heading.
            canvas.rotate(getAngleNew() - 180, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
        } else if (spriteParameters.getType().equals(SpriteType.METEOR)) {
            // Meteors are rotated to their heading: falling down and right at (5, 5) gives 45 + 90
            // = 135 degrees.
            canvas.rotate(getAngleNew(), position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
        } else if (spriteParameters.getType().equals(SpriteType.LEAF)) {
            // leaves are drawn without extra rotation
        } else if (spriteParameters.getType().equals(SpriteType.BAT)) {
            // A bat may flip its vertical direction before its heading is computed.
            trajectoryBat();
            canvas.rotate(getAngleNew(), position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
        } else if (spriteParameters.getType().equals(SpriteType.FISH)) {
            // A fish moving right with no opposite push is rotated by its heading minus 90, so
            // level swimming at (3, 0) gives 0. A push to the left mirrors it and turns it toward
            // the push. A fish moving left is mirrored unless it is pushed right, in which case it
            // is rotated like a right swimmer.
            if (xDelta > 0) {
                if (tempXDirection < 0) {
                    canvas.scale(-1, 1, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
                    if (tempYDirection > 0)
                        canvas.rotate(getAngleNew() - 180, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
                    else
                        canvas.rotate(getAngleNew(), position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
                } else
                    canvas.rotate(getAngleNew() - 90, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
            } else if (xDelta < 0) {
                if (tempXDirection > 0)
                    canvas.rotate(getAngleNew() - 90f, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
                else
                    canvas.scale(-1, 1, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
            }
        }

        // SCALE mirrors the sprite smoothly by sweeping sx between 1 and -1, and PRESS squashes it
        // by about 10 percent. FIREWORK draws the frame itself and fades it by 5 alpha per frame,
        // reaching 0 after 51 frames, while its fall randomly speeds up.
        for (SpriteBehavior sb : spriteParameters.getBehaviors()) {
            if (sb.equals(SpriteBehavior.SCALE)) {
                canvas.scale(sx, 1f, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
                if (sx >= 1) {
                    sxdelta = -Math.abs(sxdelta);
                } else if (sx <= -1) {
                    sxdelta = Math.abs(sxdelta);
                }
                sx += sxdelta;
            } else if (sb.equals(SpriteBehavior.PRESS)) {
                canvas.scale(1f - expansion, 0.89f + expansion,
                        position.x + xOffset + spriteWidth / 2,
                        position.y + spriteHeight / 2);
                if (expand) {
                    this.expansion += expansionDelta;
                    if (this.expansion > 0.1f) expand = false;
                } else {
                    this.expansion -= expansionDelta;
                    if (this.expansion < 0.01f) expand = true;
                }
            } else if (sb.equals(SpriteBehavior.FIREWORK)) {
                canvas.drawBitmap(spriteBitmap, drawRect, dest, paint);
                // Alpha is set after drawing, so each frame uses the alpha left by the previous
                // call.
                paint.setAlpha(alpha);
                if (alpha > 5) alpha -= 5;
                else alpha = 0;
                // One chance in three per frame to add 1 to the falling speed.
                if (randomGenerator.nextInt(3) == 1) yDelta++;
                isDrawed = true;
            }
        }
        // Spiders hang on a thread drawn from the top of the canvas down to their middle, at 60
        // percent of their width.
        if (spriteParameters.getType().equals(SpriteType.SPIDER)) {
            canvas.drawLine(getXPosition() + xOffset + spriteWidth * 0.6f, 0, getXPosition()
                            + xOffset + spriteWidth * 0.6f,
                    getYPosition() + spriteHeight / 2, paintSpider);
            // Below 35 percent of the height, an active spider turns straight back up at 5 to 8
            // pixels per frame, and spiderStop records the time of the turn. The inactive branch
            // reactivates it once 3000 ms have passed since spiderStop.
            if (position.y > displayHeight * 0.35f) {
                if (yDelta != 0) spiderStop = System.currentTimeMillis();
                yDelta = 0;
                if (isActive) yDelta = -(randomGenerator.nextInt(4) + 5);
                else if (spiderStop < System.currentTimeMillis() - 3000) {
                    setActive(true);
                    yDelta = -(randomGenerator.nextInt(4) + 5);
                }
            }
        }
        // Sprites named as clock hands are rotated to the current time, using the ICU calendar
        // from API 24 and java.util.Calendar below it. The hour hand turns 30 degrees per hour
        // plus half a degree per minute in integer math, so 15:45 gives 450 + 22 = 472, the 3:45
        // position. Minute and second hands turn 6 degrees per unit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Calendar cal = Calendar.getInstance();
            if (spriteParameters.getName().contains("_hour"))
                canvas.rotate(cal.get(Calendar.HOUR_OF_DAY) * 30 + cal.get(Calendar.MINUTE) * 6 / 12, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
            else if (spriteParameters.getName().contains("_minute"))
                canvas.rotate(cal.get(Calendar.MINUTE) * 6, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
            else if (spriteParameters.getName().contains("_second"))
                canvas.rotate(cal.get(Calendar.SECOND) * 6, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
        } else {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            if (spriteParameters.getName().contains("_hour"))
                canvas.rotate(cal.get(java.util.Calendar.HOUR_OF_DAY) * 30 + cal.get(java.util.Calendar.MINUTE) * 6 / 12, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
            else if (spriteParameters.getName().contains("_minute"))
                canvas.rotate(cal.get(java.util.Calendar.MINUTE) * 6, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
            else if (spriteParameters.getName().contains("_second"))
                canvas.rotate(cal.get(java.util.Calendar.SECOND) * 6, position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
        }

        // Skipped for fireworks, which drew themselves in the behavior loop.
        if (!isDrawed) {
            // Sparks fade by 5 alpha per frame from 255 and stop at 5 after 50 frames instead of
            // vanishing.
            if (spriteParameters.getName().startsWith("spark_")) {
                canvas.drawBitmap(spriteBitmap, drawRect, dest, paint);
                paint.setAlpha(alpha);
                if (alpha > 5) alpha -= 5;
            } else
                canvas.drawBitmap(spriteBitmap, drawRect, dest, null);
        }
        canvas.restore();
    }

    /**
     * For random-trajectory sprites, each frame has a 1 in 50 draw; when it matches layerID,
     * xDelta gets a random sign, so half of those draws reverse it. Layers outside 0 to 49 never
     * change direction.
     */
    private void trajectoryRandom() {
        if (trajectoryRandom)
            if (randomGenerator.nextInt(50) == layerID)
                xDelta *= signs[randomGenerator.nextInt(2)];
    }

    /**
     * y is shifted by the sine of x over one screen-width period, and x by the sine of y. Each
     * shift has an amplitude of the display size / 200 after integer division, so with
     * displayHeight 2000 a peak moves y by 200 / 20 = 10 pixels.
     */
    private void trajectorySin() {
        position.y += yDelta;
        position.y -= (int) (((Math.sin(position.x * factorX)) * (displayHeight / 10))) / 20;
        position.x -= (int) (((Math.sin(position.y * factorY)) * (displayWidth / 10))) / 20;
    }

    /**
     * Snow drifts sideways with the sine of its height, two periods per screen height. With
     * displayWidth 1080 the peak drift is 108 / 100 = 1 pixel, and smaller values truncate to 0.
     */
    private void trajectorySnow() {
        position.y += yDelta;
        position.x -= (int) ((((Math.sin(position.y * factorY)) * (displayWidth / 10)))) / 100;
    }

    /**
     * Bubbles sway by up to displayHeight / 100 pixels per frame: 1920 gives 192 / 10 = 19 at the
     * sine peak.
     */
    private void trajectoryBubble() {
        position.y += yDelta;
        position.x -= (int) ((((Math.sin(position.y * factorY)) * (displayHeight / 10)))) / 10;
    }

    /**
     * Works like trajectoryRandom but with a 1 in 15 draw per frame, so only layers 0 to 14 are
     * affected.
     */
    private void trajectoryBat() {
        if (randomGenerator.nextInt(15) == layerID)
            yDelta *= signs[randomGenerator.nextInt(2)];
    }

    /**
     * Butterflies add yDelta again and drift sideways with the sine of their height, by up to
     * displayWidth / 100 pixels. They then tilt toward the vector made of their vertical speed and
     * that drift, and this rotation comes before the other transforms in render.
     */
    private void trajectoryButterfly(Canvas canvas, int xOffset) {
        position.y += yDelta;
        position.x -= ((int) (((Math.sin(position.y * factorY)) * (displayWidth / 10)))) / 10;
        canvas.rotate(getAngleNew(yDelta, ((int) (((Math.sin(position.y * factorY)) * (displayWidth / 10)))) / 10),
                position.x + xOffset + spriteWidth / 2, position.y + spriteHeight / 2);
    }

    /**
     * Fish add xDelta a second time, covering twice their speed, and bob vertically with one sine
     * period per screen width. A 1080 by 1920 display gives (3000 / 2 / 10) / 100 = 1 pixel at the
     * peak.
     */
    private void trajectoryFish() {
        position.x += xDelta;
        position.y -= (int) ((((Math.sin(position.x * factorX)) * ((displayWidth + displayHeight) / 2 / 10)))) / 100;
    }

    public int getID() {
        return layerID;
    }

    public Point getPosition() {
        return position;
    }

    /**
     * Keeps the given Point itself, so later movement changes that object.
     */
    public void setPosition(Point p) {
        position = p;
    }

    public int getYPosition() {
        return position.y;
    }

    public int getXPosition() {
        return position.x;
    }

    public void setYPosition(int y) {
        position.y = y;
    }

    public void setXPosition(int x) {
        position.x = x;
    }

    public int getWidth() {
        return spriteWidth;
    }

    public int getHeight() {
        return spriteHeight;
    }

    /**
     * Together with setTempXDirection and setTempCounter this starts an impulse that doLogic
     * consumes. Set the directions together with a positive counter, because a counter of 0 clears
     * them on the next frame.
     */
    public void setTempYDirection(int y) {
        this.tempYDirection = y;
    }

    public void setTempXDirection(int x) {
        this.tempXDirection = x;
    }

    public void setTempCounter(int c) {
        this.tempCounter = c;
    }

    /**
     * Unlike setActive, switching a spider on also sends it upward at 5 to 8 pixels per frame.
     */
    public void setSpiderActive(boolean active) {
        this.isActive = active;
        if (active) {
            yDelta = -(randomGenerator.nextInt(4) + 5);
        }
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isActive() {
        return isActive;
    }

    public int getXDelta() {
        return xDelta;
    }

    public int getYDelta() {
        return yDelta;
    }

    public boolean isTrajectoryRandom() {
        return trajectoryRandom;
    }

    public SpriteType getSpriteType() {
        return spriteParameters.getType();
    }

    public int getLayerID() {
        return layerID;
    }

    public long getStarted() {
        return started;
    }

    public boolean isRandom() {
        return isRandom;
    }

    public SpriteParameters getSpriteParameters() {
        return spriteParameters;
    }

    /**
     * Only the stored size changes; position and the sine factors stay as they are. Edge checks
     * use the new size, but anchored sprites are not re-placed as they are by reposition.
     */
    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }

    /**
     * Updates the display size and re-places anchored sprites with the constructor's rules, always
     * using the old-size formula for coordinate sprites. Free sprites keep their position, and
     * factorX and factorY are not recomputed.
     */
    public void reposition(int displayWidth, int displayHeight, int oldDisplaywidth, int oldDisplayHeight) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        if (spriteParameters.getName().contains("_left")) {
            position = new Point(0, (displayHeight / 2) - (spriteHeight / 2));
        } else if (spriteParameters.getName().contains("_top"))
            position = new Point((displayWidth / 2) - (spriteWidth / 2), 0);
        else if (spriteParameters.getName().contains("_right")) {
            position = new Point(displayWidth - spriteWidth, (displayHeight / 2) - (spriteHeight / 2));
        } else if (spriteParameters.getName().contains("_bottom")) {
            position = new Point((displayWidth / 2) - (spriteWidth / 2), displayHeight - spriteHeight);
        } else if (coordinates != null) {
            position = new Point(((oldDisplaywidth * coordinates.x) / 100) + (oldDisplaywidth / 2) - ((oldDisplaywidth - displayWidth) / 2) - spriteWidth / 2,
                    ((oldDisplayHeight * coordinates.y) / 100) + (oldDisplayHeight / 2) - ((oldDisplayHeight - displayHeight) / 2) - spriteHeight / 2);
        }
    }

    /**
     * spriteWidth, spriteHeight and drawRect still come from the first bitmap, so a replacement
     * needs the same strip layout.
     */
    public void setSpriteBitmap(Bitmap spriteBitmap) {
        this.spriteBitmap = spriteBitmap;
    }

    /**
     * frameCount, the ROTATE and PENDULUM flags and the speeds were derived in the constructor and
     * stay as they were. Only later reads of spriteParameters, such as type, name and the behavior
     * loop in render, see the new object.
     */
    public void setSpriteParameters(SpriteParameters spriteParameters) {
        this.spriteParameters = spriteParameters;
    }
}
