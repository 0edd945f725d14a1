/*
 * Checks AdapterCacheManager's save and load round trip and what makes the cache invalid. setUp
 * points java.io.tmpdir at a temporary folder and writes two adapters.xml files. It then builds a
 * BundleContext from dynamic proxies whose getBundles returns three bundles, one of them without
 * adapters.xml. The tests save definitions, check isCacheValid, load the definitions back, and
 * then damage or outdate the inputs; tearDown restores tmpdir because the property is global to
 * the JVM.
 */
package org.daldaren.db.services.adaption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class AdapterCacheManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String oldTmpDir;
    private File adaptersA;
    private AdapterCacheManager manager;

    @Before
    public void setUp() throws Exception {
        oldTmpDir = System.getProperty("java.io.tmpdir");
        // The cache file is later found under this folder at
        // daldaren-adapter-cache/adapter-cache.bin, so each test gets a cache of its own.
        System.setProperty("java.io.tmpdir", tmp.newFolder("tmpdir").getPath());
        adaptersA = tmp.newFile("a-adapters.xml");
        Files.writeString(adaptersA.toPath(), "<adapters/>");
        File adaptersB = tmp.newFile("b-adapters.xml");
        Files.writeString(adaptersB.toPath(), "<adapters><adapter/></adapters>");
        // The bundle "none" has getEntry return null, so the manager also meets a bundle without
        // adapters.xml.
        Bundle[] bundles = { bundle("a", adaptersA.toURI().toURL()), bundle("b", adaptersB.toURI().toURL()),
                bundle("none", null) };
        // The proxy answers only getBundles; every other BundleContext method returns null.
        BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class },
                (p, m, a) -> m.getName().equals("getBundles") ? bundles : null);
        manager = new AdapterCacheManager(context);
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", oldTmpDir);
    }

    /**
     * getEntry yields the URL only for "adapters.xml"; hashCode and equals use identity so a
     * bundle proxy works as a hash key; every other method returns null.
     */
    private static Bundle bundle(String name, URL adapters) {
        return (Bundle) Proxy.newProxyInstance(AdapterCacheManagerTest.class.getClassLoader(),
                new Class<?>[] { Bundle.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getEntry": return "adapters.xml".equals(a[0]) ? adapters : null;
                    case "getSymbolicName": return name;
                    case "hashCode": return System.identityHashCode(p);
                    case "equals": return p == a[0];
                    default: return null;
                    }
                });
    }

    /**
     * Two definitions: a TYPE definition from bundle b with one RELATED parameter, and an
     * INSTALLER from bundle a with no parameters.
     */
    private static List<CachedAdapterDefinition> definitions() {
        CachedParameterDefinition related = new CachedParameterDefinition();
        related.type = ParameterType.RELATED;
        related.relationResourceId = 99;
        related.bundleId = "b";
        related.adaptTo = "I";
        return Arrays.asList(
                CachedAdapterDefinition.forType(5, "I", "Impl", "c1", Arrays.asList(related), "b", "adapters.xml"),
                CachedAdapterDefinition.forInstaller("Inst", "a", "adapters.xml"));
    }

    @Test
    public void saveThenLoadGivesTheDefinitionsBack() throws Exception {
        // Before any save the cache is invalid, and loading fails with "Cache file does not
        // exist".
        assertFalse(manager.isCacheValid());
        try {
            manager.loadCache();
            fail();
        } catch (CacheInvalidException e) {
            assertEquals("Cache file does not exist", e.getMessage());
        }

        List<CachedAdapterDefinition> saved = definitions();
        manager.saveCache(saved);
        assertTrue(manager.isCacheValid());

        List<CachedAdapterDefinition> loaded = manager.loadCache();
        // The definitions are compared through toString, which does not print parameters, so the
        // parameter is then checked field by field.
        assertEquals(saved.toString(), loaded.toString());
        assertTrue(loaded.get(1).parameters.isEmpty());
        CachedParameterDefinition param = loaded.get(0).parameters.get(0);
        assertEquals(ParameterType.RELATED, param.type);
        assertEquals(99, param.relationResourceId);
        assertEquals(null, param.constantValue);
        assertEquals("b", param.bundleId);
        assertEquals("I", param.adaptTo);

        // a file that does not parse, here with a definition count of -1, is an invalid cache
        manager.saveCache(List.of());
        // The file is located by its fixed name under the redirected tmpdir, and its last 4 bytes
        // are set to 0xff.
        Path file = Paths.get(System.getProperty("java.io.tmpdir"), "daldaren-adapter-cache", "adapter-cache.bin");
        byte[] bytes = Files.readAllBytes(file);
        Arrays.fill(bytes, bytes.length - 4, bytes.length, (byte) 0xff);
        Files.write(file, bytes);
        try {
            manager.loadCache();
            fail();
        } catch (CacheInvalidException e) {
            assertEquals("Failed to load cache file", e.getMessage());
        }
    }

    @Test
    public void changesMakeTheCacheInvalid() throws Exception {
        manager.saveCache(definitions());
        assertTrue(manager.isCacheValid());

        // A newer adapters.xml in one bundle.
        Files.setLastModifiedTime(adaptersA.toPath(), FileTime.fromMillis(adaptersA.lastModified() + 5000));
        assertFalse(manager.isCacheValid());
        manager.saveCache(definitions());
        assertTrue(manager.isCacheValid());

        // File times are compared in milliseconds, so the writes are spaced apart.
        Thread.sleep(50);
        // markOntologyChange is static, so it reaches every manager; the cache stays invalid until
        // the next save.
        AdapterCacheManager.markOntologyChange();
        assertFalse(manager.isCacheValid());
        Thread.sleep(50);
        manager.saveCache(definitions());
        assertTrue(manager.isCacheValid());

        // After invalidateCache, isCacheValid is false and loadCache fails.
        manager.invalidateCache();
        assertFalse(manager.isCacheValid());
        try {
            manager.loadCache();
            fail();
        } catch (CacheInvalidException expected) {
        }
    }

    @Test
    public void factoriesFillTheirVariant() {
        // The toString output shows which fields each factory fills: constructor only for TYPE,
        // contextClass for ADAPTER_CLASS, and installerClassName with no target for INSTALLER.
        assertEquals("CachedAdapterDefinition[type=BASE_TYPE, targetInterface=I, adapterClass=null, typeResourceId=1, bundle=b, source=s]",
                CachedAdapterDefinition.forBaseType(1, "I", "b", "s").toString());
        CachedAdapterDefinition type = CachedAdapterDefinition.forType(2, "I", "Impl", "c", null, "b", "s");
        assertEquals("CachedAdapterDefinition[type=TYPE, targetInterface=I, adapterClass=Impl, typeResourceId=2, constructor=c, bundle=b, source=s]",
                type.toString());
        // forType turns a null parameter list into an empty list, while forResource keeps the
        // given list instance, which is checked by reference.
        assertTrue(type.parameters.isEmpty());
        List<CachedParameterDefinition> params = Arrays.asList(new CachedParameterDefinition());
        CachedAdapterDefinition resource = CachedAdapterDefinition.forResource(7, "I", "Impl", null, params, "b", "s");
        assertEquals("CachedAdapterDefinition[type=RESOURCE, targetInterface=I, adapterClass=Impl, typeResourceId=7, bundle=b, source=s]",
                resource.toString());
        assertTrue(resource.parameters == params);
        assertEquals("CachedAdapterDefinition[type=ADAPTER_CLASS, targetInterface=I, adapterClass=A, typeResourceId=3, contextClass=C, bundle=b, source=s]",
                CachedAdapterDefinition.forAdapterClass(3, "I", "A", "C", "b", "s").toString());
        assertEquals("CachedAdapterDefinition[type=INSTALLER, targetInterface=null, adapterClass=null, installerClassName=X, bundle=b, source=s]",
                CachedAdapterDefinition.forInstaller("X", "b", "s").toString());
    }

}
