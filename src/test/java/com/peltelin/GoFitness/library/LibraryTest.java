/*
 * Checks that cloning each of the four exercise types gives a new object whose declared fields, up
 * the class chain, all equal the original's, and that the tag helpers turn hexadecimal text into a
 * long and back.
 */
package com.peltelin.GoFitness.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import org.junit.Test;

public class LibraryTest {

    /** Every type's clone goes through its constructor: each field must land where it came from. */
    @Test
    public void cloneKeepsEveryFieldOfEachExerciseType() throws Exception {
        // Within each constructor call every argument is distinct, so if clone passes two values
        // to the constructor in swapped positions, a field comparison below fails.
        SubPlanoTreino[] exercicios = {
                new Musculacao('A', "n", "1", "s", "c", "r", "i", "f", "e", "7", "d", "9", "m", "o"),
                new TreinoFuncional('B', "n", "2", "s", "c", "r", "i", "f", "e", "8", "d", "t", "o"),
                new CardioFitness('A', "n", "3", "t", "v", "in", "fct", "f", "e", "5", "o"),
                new Alongamentos('C', "n", "4", "s", "t", "f", "e", "6", "ma", "o") };
        for (SubPlanoTreino original : exercicios) {
            SubPlanoTreino copia = original.clone();
            assertNotSame(original, copia);
            // Walking up the superclasses also checks fields declared in SubPlanoTreino and any
            // other parent, stopping before Object.
            for (Class<?> type = original.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    // Needed to read private fields; without it get throws IllegalAccessException.
                    field.setAccessible(true);
                    // The message names the class and field that differ, and the values are
                    // compared with equals.
                    assertEquals(type.getSimpleName() + "." + field.getName(), field.get(original), field.get(copia));
                }
            }
        }
    }

    /** The card reader's tag is read in hexadecimal and sent in decimal, or the other way round. */
    @Test
    public void rfidTagConvertsBetweenHexadecimalAndDecimal() {
        // 0x1234 is 4096 + 512 + 48 + 4 = 4660.
        assertEquals(4660L, CalculationUtilities.hex2decimal("1234"));
        // 3735928559 is above the int maximum of 2147483647, so the result must come back as a
        // long to fit.
        assertEquals(3735928559L, CalculationUtilities.hex2decimal("DEADBEEF"));
        // Expects uppercase digits with no prefix.
        assertEquals("DEADBEEF", CalculationUtilities.decimal2hex(3735928559L));
    }
}
