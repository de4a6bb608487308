/*
 * Checks that VariableStore.eval parses script expressions of assignments and integer arithmetic,
 * keeps assigned variables, and returns the value as a long. Any name that has never been assigned
 * reads as 0, and text it cannot parse throws IllegalArgumentException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import game.engine.core.util.VariableStore;
import java.util.Arrays;
import org.junit.Test;

public class VariableStoreTest {

    @Test
    public void evaluatesWhatTheScriptsFeed() {
        VariableStore vars = new VariableStore();
        assertEquals(240, vars.eval("screen.width=240"));
        assertEquals(100, vars.eval("screen.width/2-20"));
        assertEquals(1, vars.eval("event809=1"));
        assertEquals(1, vars.eval("event809"));
        assertEquals(0, vars.eval("event808"));
        vars.eval("lv=3");
        // Spaces are ignored: with lv at 3, 3*10+100 gives 130.
        assertEquals(130, vars.eval(" lv * 10 + 100 "));
        // An unset hp reads 0, so it becomes 10.
        vars.eval("hp=hp+10");
        assertEquals(10, vars.eval("hp"));
        assertEquals(-5, vars.eval("fee3=-5"));
        // Names need not be ASCII.
        assertEquals(7, vars.eval("最低等级=5+2"));
    }

    @Test
    public void honoursPrecedenceParenthesesAndUnaryMinus() {
        VariableStore vars = new VariableStore();
        // Precedence: 3*4 is 12 and 7%5/1 is 2, so 2+12-2 gives 12.
        assertEquals(12, vars.eval("2+3*4-7%5/1"));
        assertEquals(-10, vars.eval("-(2+3)*2"));
        // Left to right: (10-4)-4 gives 2, not 10.
        assertEquals(2, vars.eval("10-4-4"));
        // Assignment chains from the right and keeps values beyond the int range.
        assertEquals(5000000000L, vars.eval("a=b=5000000000"));
        assertEquals(5000000000L, vars.eval("a"));
    }

    @Test
    public void namesListsOnlyAssignedVariables() {
        VariableStore vars = new VariableStore();
        vars.eval("fee1=1");
        vars.eval("player.x=3");
        // Reading an unset name does not add it to names().
        vars.eval("unset+1");
        String[] names = vars.names();
        Arrays.sort(names);
        assertEquals(Arrays.asList("fee1", "player.x"), Arrays.asList(names));
    }

    @Test
    public void unparsableTextThrows() {
        // Both "5=3" (assigning to a number) and "==" are rejected, as are two operands with no
        // operator between them.
        String[] bad = {"", "1+", "(1", "5=3", "a==1", "player.dir==up", "1 2"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new VariableStore().eval(bad[i]);
                fail("no exception for: " + bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
