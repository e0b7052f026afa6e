/*
 * Declares an abstract class with no fields or methods.
 */
package br.eltaza;

public abstract class EmptyHolder {
}
