/*
 * Checks sttcfms end to end: each test fills a fresh store, starts the program through Run with
 * get or put, a ticket, a local path and an optional log path, then asserts the exit code and the
 * files or log left behind. CreateStore rebuilds Store before every test, so tests share no files.
 */
package com.jalvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs sttcfms in a child JVM, because main ends the JVM with System.exit. The store is a
 * temporary folder that FMS_HOME names.
 */
public class sttcfmsTest
{
    /**
     * As a rule, JUnit creates this folder before each test and deletes it afterwards, with
     * everything Store holds.
     */
    @Rule
    public TemporaryFolder Temp = new TemporaryFolder();

    private File Store;

    @Before
    public void CreateStore() throws Exception
    {
        Store = Temp.newFolder("store");
    }

    /** Runs sttcfms with FMS_HOME set to FmsHome, or unset when it is null, and returns its exit code. */
    private static int Run(File FmsHome, String... Args) throws Exception
    {
        // The child uses this JVM's java binary and class path, so it loads the same sttcfms and
        // proxy classes as the test.
        List<String> Command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "com.jalvavel.sttcfms"));
        Command.addAll(Arrays.asList(Args));
        ProcessBuilder Builder = new ProcessBuilder(Command).inheritIO();
        // The inherited FMS_HOME is removed first, so a null FmsHome leaves it unset instead of
        // passing the parent's value on.
        Builder.environment().remove("FMS_HOME");
        if (FmsHome != null) Builder.environment().put("FMS_HOME", FmsHome.getPath());
        // waitFor blocks until the child ends, so the checks read files only after the run is
        // complete.
        return Builder.start().waitFor();
    }

    private static void Write(File FileInfo, String Text) throws Exception
    {
        Files.write(FileInfo.toPath(), Text.getBytes("UTF-8"));
    }

    private static String Read(File FileInfo) throws Exception
    {
        return new String(Files.readAllBytes(FileInfo.toPath()), "UTF-8");
    }

    @Test
    public void GetDownloadsTheTicketsFileFromTheStore() throws Exception
    {
        Write(new File(Store, "T1"), "stored data");
        File Dest = new File(Temp.newFolder("out"), "got.txt");
        assertEquals(0, Run(Store, "get", "T1", Dest.getPath()));
        assertEquals("stored data", Read(Dest));
    }

    @Test
    public void PutUploadsTheFileIntoTheStore() throws Exception
    {
        File Source = Temp.newFile("mine.txt");
        Write(Source, "local data");
        assertEquals(0, Run(Store, "put", "T2", Source.getPath()));
        assertEquals("local data", Read(new File(Store, "T2")));
    }

    @Test
    public void LogPathGetsTheRunAppended() throws Exception
    {
        File Source = Temp.newFile("mine.txt");
        File Log = Temp.newFile("run.log");
        Write(Log, "earlier run\n");
        assertEquals(0, Run(Store, "put", "T3", Source.getPath(), Log.getPath()));
        String Text = Read(Log);
        assertTrue(Text, Text.startsWith("earlier run\n"));
        // Only the end of the appended block is fixed; whatever the run writes ahead of ": Return
        // code: 0" is not checked.
        assertTrue(Text, Text.endsWith(": Return code: 0\n\n"));
    }

    @Test
    public void FewerThanThreeArgumentsExitWithOne() throws Exception
    {
        assertEquals(1, Run(Store, "get", "T1"));
    }

    @Test
    public void BadTicketsExitWithOne() throws Exception
    {
        File Dest = new File(Temp.getRoot(), "got.txt");
        // A ticket that the proxy refuses stops before the download, and the log says why.
        File Log = Temp.newFile("run.log");
        // An empty ticket fails the stub's RegisterTicket check, so the run must stop with 1
        // before any download.
        assertEquals(1, Run(Store, "get", "", Dest.getPath(), Log.getPath()));
        String Text = Read(Log);
        assertTrue(Text, Text.contains("Exception while registering ticket: "));
        assertTrue(Text, !Text.contains("DownloadFileToLocation"));
        // A registered ticket with no file in the store.
        assertEquals(1, Run(Store, "get", "missing", Dest.getPath()));
        // The stub's Copy throws before Files.copy when the store has no file named missing, so
        // Dest must not exist.
        assertTrue(!Dest.exists());
    }

    @Test
    public void UnsetFmsHomeExitsWithOneAfterTheRetries() throws Exception
    {
        // The 9000 ms bound sits below the 10 s those pauses add up to, allowing some slack.
        long Start = System.currentTimeMillis();
        assertEquals(1, Run(null, "put", "T4", Temp.newFile("mine.txt").getPath()));
        // 100 attempts with a 100 ms pause after each.
        assertTrue(System.currentTimeMillis() - Start >= 9000);
    }
}
