/*
 * Declares an empty final class with no fields or methods, so it carries no behaviour.
 */
package com.selmedex.pleasebutton.fragment;

public final class FragmentPlaceholder {
}
