// Small replacement for QuitNow! Cache's QNCacheBuilder (not served on Maven Central): builds a QNCache with the default settings.
package com.fewlaps.quitnowcache;

public class QNCacheBuilder {
    public <T> QNCache<T> createQNCache() {
        return new QNCache<>();
    }
}
