/*
 * Names the two slider behaviours, DEFAULT and BLOCK_TAP, as enum constants.
 */
package app.slider

enum class SliderBehaviour { DEFAULT, BLOCK_TAP }
