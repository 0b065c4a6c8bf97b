/*
 * Holds one sprite's settings as mutable fields, read and changed through paired getters and
 * setters that do no range or null checks. Behaviors are the one list-valued setting; they grow
 * only by appending through addBehavior, and the list itself is handed out by reference.
 */
package com.brivemex.appleslivewallpaper;

import android.graphics.Point;

import java.util.ArrayList;

public class SpriteParameters {
    private String name;
    private int frames; // frame quantity
    private int size; // sprite size
    private Point position; // sprite position
    private boolean trajectoryRandom; // if true, trajectory is random
    private boolean trajectorySin; // if true, trajectory is sinusoidal
    private SpriteType type; // sprite type
    private ArrayList<SpriteBehavior> behaviors; // behaviors of the sprite
    private int delay;
    private int gravity;
    private int wind;

    /**
     * Defaults are one frame, size 1, delay 1000, no gravity or wind, and DEFAULT as the only
     * behavior; name, position and type stay null until their setters run.
     */
    public SpriteParameters() {
        frames = 1;
        size = 1;
        trajectoryRandom = false;
        trajectorySin = false;
        delay = 1000;
        gravity = 0;
        wind = 0;
        behaviors = new ArrayList<>();
        behaviors.add(SpriteBehavior.DEFAULT);
    }

    /**
     * Unlike the empty constructor, this starts with an empty behavior list, so DEFAULT is absent
     * unless addBehavior adds it.
     */
    public SpriteParameters(String name,
                            int frames,
                            int size,
                            Point position,
                            boolean trajectoryRandom,
                            boolean trajectorySin,
                            SpriteType type,
                            int delay,
                            int gravity,
                            int wind) {
        this.name = name;
        this.frames = frames;
        this.size = size;
        // Keeps the caller's Point itself, so later changes to that object also change this
        // sprite's stored position.
        this.position = position;
        this.trajectoryRandom = trajectoryRandom;
        this.trajectorySin = trajectorySin;
        this.type = type;
        this.behaviors = new ArrayList<>();
        this.delay = delay;
        this.gravity = gravity;
        this.wind = wind;
    }

    public int getFrames() {
        return frames;
    }

    public void setFrames(int frames) {
        this.frames = frames;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Point getPosition() {
        return position;
    }

    /**
     * Stores the given reference as the constructor does, and passing null clears the position.
     */
    public void setPosition(Point position) {
        this.position = position;
    }

    public boolean isTrajectoryRandom() {
        return trajectoryRandom;
    }

    public void setTrajectoryRandom(boolean trajectoryRandom) {
        this.trajectoryRandom = trajectoryRandom;
    }

    public SpriteType getType() {
        return type;
    }

    public void setType(SpriteType type) {
        this.type = type;
    }

    /**
     * Returns the live list, so edits by the caller change this object's behaviors.
     */
    public ArrayList<SpriteBehavior> getBehaviors() {
        return behaviors;
    }

    /**
     * Appends without checking for duplicates, so the same behavior can appear more than once.
     */
    public void addBehavior(SpriteBehavior behavior) {
        this.behaviors.add(behavior);
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getWind() {
        return wind;
    }

    public void setWind(int wind) {
        this.wind = wind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTrajectorySin() {
        return trajectorySin;
    }

    public void setTrajectorySin(boolean trajectorySin) {
        this.trajectorySin = trajectorySin;
    }
}
