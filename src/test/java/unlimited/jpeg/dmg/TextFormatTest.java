/*
 * Checks that TextFormat.splitString keeps the empty field between adjacent separators when its
 * last argument is true and drops it when false.
 */
package unlimited.jpeg.dmg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class TextFormatTest {

    @Test
    void splitKeepsEmptyFieldsOnlyWhenAskedTo() {
        assertEquals(List.of("a", "", "b"), TextFormat.splitString("a,,b", ",", true));
        assertEquals(List.of("a", "b"), TextFormat.splitString("a,,b", ",", false));
    }
}
