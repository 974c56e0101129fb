package app.model;

/**
 * A tap's hit on the AR scene, which the ruler and the renderer are told of.
 */
public class HitEvent {
}
