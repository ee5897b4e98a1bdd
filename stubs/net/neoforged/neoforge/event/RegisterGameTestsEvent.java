// Stand-in for NeoForge's RegisterGameTestsEvent: collects game tests and their environments.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

public class RegisterGameTestsEvent extends Event {
    private static final Identifier ENVIRONMENTS = Identifier.withDefaultNamespace("test_environment");

    private final Map<Identifier, FunctionGameTestInstance> tests = new LinkedHashMap<>();

    public Holder<TestEnvironmentDefinition> registerEnvironment(Identifier id) {
        // Unlike NeoForge, which registers the environment, this stub registers nothing and wraps
        // an empty definition.
        return new Holder<>(new ResourceKey<>(ENVIRONMENTS, id), new TestEnvironmentDefinition() { });
    }

    public void registerTest(Identifier id, FunctionGameTestInstance test) {
        tests.put(id, test);
    }

    /** The registered tests, in registration order. */
    public Map<Identifier, FunctionGameTestInstance> getTests() {
        return tests;
    }
}
