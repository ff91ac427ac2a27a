package com.seltatra.gaia.helper.collection;

import java.util.LinkedHashMap;

/**
 * Services by name. It keeps registration order, so services are initialized in the order they
 * were registered.
 */
public class ServiceMap<K, V> extends LinkedHashMap<K, V> {
}
