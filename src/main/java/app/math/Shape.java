package app.math;

/**
 * The common base of the math types (vectors, matrices, vertices).
 */
public abstract class Shape {
}
