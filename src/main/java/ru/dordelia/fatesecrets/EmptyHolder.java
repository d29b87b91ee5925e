/*
 * Declares a final class with no fields, methods or constructors.
 */
package ru.dordelia.fatesecrets;

public final class EmptyHolder {

}
