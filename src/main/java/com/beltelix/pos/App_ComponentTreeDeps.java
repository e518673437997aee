package com.beltelix.pos;

/**
 * This is an empty final class with no members, state or behavior.
 */
public final class App_ComponentTreeDeps {
}
