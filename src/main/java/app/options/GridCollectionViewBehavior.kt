/*
 * Marker interface for grid layout options; AsymmetricGridBehavior is one implementation.
 */
package app.options

interface GridCollectionViewBehavior

/**
 * Grid whose first story is aspectRatio times as tall as the others.
 */
class AsymmetricGridBehavior(val aspectRatio: Float) : GridCollectionViewBehavior
