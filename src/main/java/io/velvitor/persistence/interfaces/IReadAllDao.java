/*
 * Declares one method that reads a list of T values.
 */
package io.velvitor.persistence.interfaces;

import java.util.List;

public interface IReadAllDao<T> {
    List<T> getAll();
}
