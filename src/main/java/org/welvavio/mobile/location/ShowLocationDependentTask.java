package org.welvavio.mobile.location;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating a task should be shown on the task list in UI. Tasks
 * should be annotated with this if they are LocationTask.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface ShowLocationDependentTask {
}
