/*
 * Holds a list of named commands, each with an untyped argument array.
 */
package printer;

import java.util.List;

/**
 * {"cmds":[{"cmd":"NAME","arg":[...]}, ...]}: commands by name with their arguments.
 */
public class CmdList {
    public List<Cmd> cmds;

    public static class Cmd {
        public String cmd;
        public Object[] arg;
    }
}
