/*
 * Reflects over each nested resource type in the library's R, finds the app R's class with the
 * same simple name, and compares every same-named field's int value. Types or fields found only in
 * the library are skipped. Mismatches are gathered as "type.name", so a failed comparison with
 * "[]" prints all of them at once.
 */
package com.CalteLin.MoodSentry;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The library's committed R and the app's generated R give each shared name one id. */
public class ResourceIdsTest {

    @Test
    public void sharedNamesHaveOneValue() throws Exception {
        List<String> differing = new ArrayList<>();
        for (Class<?> libraryType : com.CalteLin.CalteLinLibrary.R.class.getDeclaredClasses()) {
            Class<?> appType;
            try {
                appType = Class.forName(R.class.getName() + "$" + libraryType.getSimpleName());
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field field : libraryType.getFields()) {
                try {
                    int appValue = appType.getField(field.getName()).getInt(null);
                    if (appValue != field.getInt(null)) {
                        differing.add(libraryType.getSimpleName() + "." + field.getName());
                    }
                } catch (NoSuchFieldException e) {
                    // defined only in the library's R
                }
            }
        }
        assertEquals("[]", differing.toString());
    }
}
