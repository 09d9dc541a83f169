/*
 * Checks that NaturalOrderComparator orders worksheet paths by the value of their embedded
 * numbers: sheet10 sorts after sheet2, and sheet02b, whose digits read as 2, falls between sheet2
 * and sheet10.
 */
package translator;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NaturalOrderComparatorTest {

    @Test
    public void numbersInNamesSortByValue() {
        List<Object> names = new ArrayList<Object>(Arrays.asList(
                "xl/worksheets/sheet10.xml", "xl/worksheets/sheet2.xml",
                "xl/worksheets/sheet1.xml", "xl/worksheets/sheet02b.xml"));
        Collections.sort(names, new NaturalOrderComparator());
        assertEquals(Arrays.asList(
                "xl/worksheets/sheet1.xml", "xl/worksheets/sheet2.xml",
                "xl/worksheets/sheet02b.xml", "xl/worksheets/sheet10.xml"), names);
    }
}
