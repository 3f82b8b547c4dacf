/*
 * Names three likelihood levels, whose ordinals run from LOW to HIGH.
 */
package org.welvavio.common.model;

public enum Probability {
	LOW, MEDIUM, HIGH
}
