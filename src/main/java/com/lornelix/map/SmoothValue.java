package com.lornelix.map;

/**
 * One animated value with a velocity. Inside [min, max] friction slows it down; outside, a spring
 * pulls it back to the nearest limit. Fling and smoothPanBy drive the map's offsets with it.
 */
class SmoothValue {
    private static final long MAX_STEP = 50;

    private float value;
    private float velocity;
    private float min = Float.NEGATIVE_INFINITY;
    private float max = Float.POSITIVE_INFINITY;
    private float friction;
    private float stiffness;
    private float damping;
    private long lastTime;

    /**
     * Friction on the velocity while the value is inside its limits.
     */
    public void setResponse(float friction) {
        this.friction = friction;
    }

    /**
     * Spring stiffness and damping ratio (1 is critical damping) used outside the limits.
     */
    public void setLimits(float stiffness, float dampingRatio) {
        this.stiffness = stiffness;
        this.damping = dampingRatio * 2f * (float) Math.sqrt(stiffness);
    }

    public void start(float value, float velocity, long now) {
        this.value = value;
        this.velocity = velocity;
        this.lastTime = now;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setMax(float max) {
        this.max = max;
    }

    /**
     * Steps the value to now; a step covers at most 50 ms, so a late frame does not overshoot.
     */
    public void update(long now) {
        float dt = Math.min(Math.max(now - lastTime, 0), MAX_STEP) / 1000f;
        lastTime = now;
        float acceleration;
        if (value < min) {
            acceleration = (min - value) * stiffness - damping * velocity;
        } else if (value > max) {
            acceleration = (max - value) * stiffness - damping * velocity;
        } else {
            acceleration = -friction * velocity;
        }
        velocity += acceleration * dt;
        value += velocity * dt;
    }

    /**
     * True when the value has almost stopped within its limits.
     */
    public boolean settle(float velocityTolerance, float positionTolerance) {
        return Math.abs(velocity) < velocityTolerance && value >= min - positionTolerance
                && value <= max + positionTolerance;
    }

    public float getValue() {
        return value;
    }
}
