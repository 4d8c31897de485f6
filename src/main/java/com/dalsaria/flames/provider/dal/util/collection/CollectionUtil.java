/*
 * Null-safe emptiness check for collections: a null collection counts as empty.
 */
package com.dalsaria.flames.provider.dal.util.collection;

import java.util.Collection;

/**
 * 集合工具
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
