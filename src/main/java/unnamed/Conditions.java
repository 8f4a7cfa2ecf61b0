package unnamed;

/**
 * Script conditions and flag updates. evaluate reads "A op B" with op one of == != < > <= >=;
 * apply reads "mem[N]=v", "mem[N]+=v" or "mem[N]-=v". An operand is an integer, mem[N] (the
 * script's gameFlags[N]) or result (its branchResult).
 */
public final class Conditions {
    private GameCanvas canvas;

    public Conditions(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public boolean evaluate(String s) {
        int i = 0;
        // The string must hold one of = ! < >, or the scan runs past its end.
        while ("=!<>".indexOf(s.charAt(i)) < 0) {
            i++;
        }
        char op = s.charAt(i);
        // The second char is skipped only when it is '='. "a=b" and "a==b" both test equality, and
        // "a!=b" takes the '=' with the '!'.
        boolean orEqual = s.charAt(i + 1) == '=';
        int a = value(s.substring(0, i));
        int b = value(s.substring(orEqual ? i + 2 : i + 1));
        switch (op) {
            case '=':
                return a == b;
            case '!':
                return a != b;
            case '<':
                return a < b || orEqual && a == b;
            default:
                return a > b || orEqual && a == b;
        }
    }

    public void apply(String s) {
        int i = s.indexOf('=');
        int[] flags = this.canvas.script.gameFlags;
        int n = Util.parseInt(s.substring(s.indexOf('[') + 1, s.indexOf(']')));
        int v = value(s.substring(i + 1));
        // The char before '=' picks the update: "mem[3]+=2" adds 2, "mem[3]=2" (']' there) sets 2.
        char op = s.charAt(i - 1);
        flags[n] = op == '+' ? flags[n] + v : op == '-' ? flags[n] - v : v;
    }

    private int value(String t) {
        t = t.trim();
        if (t.startsWith("mem[")) {
            return this.canvas.script.gameFlags[Util.parseInt(t.substring(4, t.indexOf(']')))];
        }
        if (t.equals("result")) {
            return this.canvas.script.branchResult;
        }
        return Util.parseInt(t);
    }
}
