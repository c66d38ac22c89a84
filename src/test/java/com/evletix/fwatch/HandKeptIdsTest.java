package com.evletix.fwatch;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** The praise screen's hand-kept R names its resources by fixed ids: aapt must give them exactly those. */
public class HandKeptIdsTest {
    @Test
    public void handKeptIdsAreTheIdsAaptAssigns() throws Exception {
        for (Class<?> kept : com.lanrano.restylewatchaar.R.class.getClasses()) {
            Class<?> made = Class.forName("com.evletix.fwatch.rs.R$" + kept.getSimpleName());
            for (Field f : kept.getFields()) {
                assertEquals(kept.getSimpleName() + "." + f.getName(), f.getInt(null), made.getField(f.getName()).getInt(null));
            }
        }
    }
}
