package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Engine stand-in: the native game engine is absent, so each native method's shadow records its
 * call here, and the answers the engine would give are plain values a test may set.
 */
public final class Engine {
    /** One native call: its name and arguments. */
    public static final class Call {
        public final String name;
        public final List<Object> args;
        /** The thread the engine was called on. */
        public final String thread = Thread.currentThread().getName();

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        public Object arg(int index) {
            return args.get(index);
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static final Map<String, Object> answers = new HashMap<>();

    private Engine() {
    }

    public static synchronized void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized List<Call> calls(String name) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                result.add(call);
            }
        }
        return result;
    }

    public static synchronized Call last(String name) {
        List<Call> named = calls(name);
        return named.isEmpty() ? null : named.get(named.size() - 1);
    }

    /** Forgets the calls and the answers a test set. */
    public static synchronized void reset() {
        calls.clear();
        answers.clear();
    }

    public static synchronized void answer(String name, Object value) {
        answers.put(name, value);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T answerFor(String name, T fallback) {
        return answers.containsKey(name) ? (T) answers.get(name) : fallback;
    }
}
