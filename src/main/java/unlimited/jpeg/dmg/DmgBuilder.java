/*
 * Packs a list of files into a macOS disk image by running command-line tools. buildDmg copies
 * each file with ditto into a temp folder under the output directory. It then builds the image
 * from that folder, either with one hdiutil create -srcfolder call or, before 10.3, by creating,
 * formatting, filling and compressing a blank image step by step. Every tool runs through
 * runCommand, which reports only the exit status, or runCommandOutput, which returns captured
 * standard output. The temp folder is deleted after the image step whether it succeeds or fails.
 */
package unlimited.jpeg.dmg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class DmgBuilder {
    /**
     * Every entry's toString() must be a path beginning with commonPrefixPath, which is cut off by
     * length: prefix /data/pics and entry /data/pics/a/x.jpg give temp/a/x.jpg. The first failed
     * copy throws at once, before the temp folder is cleaned up.
     */
    public static File buildDmg(Vector files, String outputFileName, String outputDirectory, String commonPrefixPath) throws Exception {
        File outputDmg = new File(outputDirectory, outputFileName);
        File tempFolder = new File(outputDirectory, "temp");
        tempFolder.mkdir();
        File fileTemp;
        for (int i = 0; i < files.size(); i++) {
            String longName = files.elementAt(i).toString();
            File fileLong = new File(longName);
            String shortName = longName.substring(commonPrefixPath.length());
            fileTemp = new File(tempFolder, shortName);
            if (!copyWithDitto(fileLong, fileTemp)) {
                System.out.println("Copy failed");
                throw new Exception("Error copying file to temporary DMG path");
            } else {
                System.out.println("Copy succeeded");
            }
        }
        // Chooses the one-call build on 10.3 and later and the step-by-step build otherwise.
        boolean isMac103 = isMacOsAtLeast103();
        boolean success = false;
        if (isMac103) {
            success = createDmgFromFolder(outputDmg, tempFolder);
        } else {
            success = createDmgWithContent(outputDmg, tempFolder);
        }
        if (!success) {
            System.out.println("Dmg failed");
            deleteRecursively(tempFolder);
            outputDmg.delete();
            throw new Exception("Error creating the DMG file.");
        } else {
            System.out.println("Dmg succeeded");
        }
        // A failed cleanup is only logged; the image is still returned.
        if(!deleteRecursively(tempFolder)) {
            System.out.println("Deleteing temp dir failed");
        } else {
            System.out.println("Deleteing temp dir succeeded");
        }
        return outputDmg;
    }
    /**
     * Compares the first two dot-separated numbers of os.version: 10.4.11 gives true, 10.2.8
     * false, 11.0 true. If either part is not a number, the whole string is compared with 10.3.0
     * character by character instead.
     */
    private static boolean isMacOsAtLeast103() {
        String versionName = System.getProperty("os.version");
        // compare numerically so that e.g. 10.10 counts as newer than 10.3
        try {
            String[] parts = versionName.split("\\.");
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major > 10 || (major == 10 && minor >= 3);
        } catch (NumberFormatException e) {
            return versionName.compareTo("10.3.0") >= 0;
        }
    }
    /**
     * Runs du -s and parses the first token of its first output line as the size in du's units.
     * Any failure to run du, read a line or parse the number returns 0.
     */
    private static long queryFileSize(File dmg) {
        long size = 0;
        Vector sizeCommand = new Vector();
        sizeCommand.add("du");
        sizeCommand.add("-s");
        sizeCommand.add(dmg.getAbsolutePath());
        String[] sizeCommandArray = new String[sizeCommand.size()];
        for(int i=0; i<sizeCommand.size(); i++) {
            sizeCommandArray[i] = (String)sizeCommand.get(i);
        }
        Process sizeProcess;
        try {
            sizeProcess = Runtime.getRuntime().exec(sizeCommandArray);
            InputStream sizeOutput = sizeProcess.getInputStream();
            BufferedReader sizeReader = new BufferedReader(new InputStreamReader(sizeOutput));
            String sizeResult = sizeReader.readLine();
            StringTokenizer sizeResultTokens = new StringTokenizer(sizeResult);
            size = Long.parseLong(sizeResultTokens.nextToken());
        } catch (Exception e1) {
            System.out.println("Error getting size");
            return 0;
        }
        return size;
    }
    /**
     * Works in a fixed order: create a blank image, attach it unmounted, format it as HFS, eject,
     * attach again so it mounts, copy the temp folder onto it, eject, compress to compressed.dmg
     * beside the output, then move that over the output name. The output name must contain a dot,
     * since the volume name is the part before its last dot.
     */
    private static boolean createDmgWithContent(File outputDmg, File tempFolder) {
        long tempFolderUsage = queryFileSize(tempFolder);
        // Pads du's figure by 10% plus 1024, with a floor of 18*512 = 9216 sectors. Usage 2000
        // gives 1024 + 2200 = 3224, which is raised to 9216; usage 10000 gives 12024. A failed du
        // reading of 0 therefore still yields 9216.
        long dmgSize = 1024 + (int)(tempFolderUsage * 1.10);//sectors
        long minimumDmgSize = (18*512);
        if(dmgSize < minimumDmgSize) {
            dmgSize = minimumDmgSize;
        }
        
        Vector hdiutilEmptyCommand = new Vector();
        hdiutilEmptyCommand.add("hdiutil");
        hdiutilEmptyCommand.add("create");
        hdiutilEmptyCommand.add(outputDmg.getAbsolutePath());//output
        hdiutilEmptyCommand.add("-ov");
        hdiutilEmptyCommand.add("-sectors");
        hdiutilEmptyCommand.add(""+dmgSize);
        if(!runCommand(hdiutilEmptyCommand)) {
            System.out.println("Error creating the empty DMG");
            return false;
        } else {
            System.out.println("Created the empty DMG");
        }
        
        Vector hdiutilAttachCommand = new Vector();
        hdiutilAttachCommand.add("hdid");
        hdiutilAttachCommand.add("-nomount");
        hdiutilAttachCommand.add(outputDmg.getAbsolutePath());
        
        String hdiutilAttachResults = runCommandOutput(hdiutilAttachCommand);
        if(hdiutilAttachResults.equals("")) {
            return false;
        }
        // Attach output is read by position: the first token is the device ejected later and the
        // fifth is the slice to format. Fewer than five tokens throw NoSuchElementException.
        StringTokenizer hdiutilAttachResultsTokens = new StringTokenizer(hdiutilAttachResults);
        String volumeName = outputDmg.getName().substring(0, outputDmg.getName().lastIndexOf("."));
        String deviceSlice1 = hdiutilAttachResultsTokens.nextToken();
        hdiutilAttachResultsTokens.nextToken();
        hdiutilAttachResultsTokens.nextToken();
        hdiutilAttachResultsTokens.nextToken();
        String slice2 = hdiutilAttachResultsTokens.nextToken();
        
        Vector formatCommand = new Vector();
        formatCommand.add("/sbin/newfs_hfs");
        formatCommand.add("-v");
        formatCommand.add(volumeName);
        formatCommand.add(slice2);
        
        // On a failed format the attached device is ejected before giving up.
        if(!runCommand(formatCommand)) {
            System.out.println("Error creating HFS partition");
            Vector ejectCommand = new Vector();
            ejectCommand.add("hdiutil");
            ejectCommand.add("eject");
            ejectCommand.add(deviceSlice1);
            runCommand(ejectCommand);
            return false;
        }
        
        Vector hdiutilDetachCommand = new Vector();
        hdiutilDetachCommand.add("hdiutil");
        hdiutilDetachCommand.add("eject");
        hdiutilDetachCommand.add(deviceSlice1);
        
        if(!runCommand(hdiutilDetachCommand)) {
            System.out.println("Error creating HFS partition");
            return false;
        }
        
        // Without -nomount this attach mounts the new volume, which the copy below expects at
        // /Volumes/ plus the volume name.
        Vector hdiutilAttachCommand2 = new Vector();
        hdiutilAttachCommand2.add("hdid");
        hdiutilAttachCommand2.add(outputDmg.getAbsolutePath());
        
        String hdiutilAttachResults2 = runCommandOutput(hdiutilAttachCommand2);
        if(hdiutilAttachResults2.equals("")) {
            return false;
        }
        
        StringTokenizer hdiutilAttachResults2Tokens = new StringTokenizer(hdiutilAttachResults2);
        String deviceSlice12 = hdiutilAttachResults2Tokens.nextToken();
        hdiutilAttachResults2Tokens.nextToken();
        hdiutilAttachResults2Tokens.nextToken();
        hdiutilAttachResults2Tokens.nextToken();
        hdiutilAttachResults2Tokens.nextToken();
        
        boolean result = copyWithDitto(tempFolder, new File("/Volumes/" + volumeName));
        if(!result) {
            System.out.println("Error copying");
            Vector hdiutilDetachCommand2 = new Vector();
            hdiutilDetachCommand2.add("hdiutil");
            hdiutilDetachCommand2.add("eject");
            hdiutilDetachCommand2.add(deviceSlice12);
            runCommand(hdiutilDetachCommand2);
            return false;
        }
        
        Vector hdiutilDetachCommand2a = new Vector();
        hdiutilDetachCommand2a.add("hdiutil");
        hdiutilDetachCommand2a.add("eject");
        hdiutilDetachCommand2a.add(deviceSlice12);
        runCommand(hdiutilDetachCommand2a);
        
        File compressedDmg = new File(outputDmg.getParentFile(), "compressed.dmg");
        
        Vector hdiutilCompressCommand = new Vector();
        hdiutilCompressCommand.add("hdiutil");
        hdiutilCompressCommand.add("convert");
        hdiutilCompressCommand.add(outputDmg.getAbsolutePath());
        hdiutilCompressCommand.add("-format");
        hdiutilCompressCommand.add("UDZO");
        hdiutilCompressCommand.add("-imagekey");
        hdiutilCompressCommand.add("zlib-level=9");
        hdiutilCompressCommand.add("-o");
        hdiutilCompressCommand.add(compressedDmg.getAbsolutePath());
        // The conversion's exit status is not checked; the method's result rests on the final mv.
        runCommand(hdiutilCompressCommand);
        
        // The uncompressed image is removed so the compressed copy can take its name; a failed
        // delete is only logged and mv still runs.
        String correctDmgName = outputDmg.getAbsolutePath();
        if(!outputDmg.delete()) {
            System.out.println("Couldn't delete old dmg");
        }
        Vector renameCommand = new Vector();
        renameCommand.add("mv");
        renameCommand.add(compressedDmg.getAbsolutePath());//compressed.dmg
        renameCommand.add(correctDmgName);//real output name
        if(!runCommand(renameCommand)) {
            System.out.println("Couldn't rename tmp dmg back to real dmg");
            return false;
        }
        return true;
    }
    /**
     * hdiutil sizes, formats and fills the image from the folder in one call, overwriting any
     * existing output.
     */
    private static boolean createDmgFromFolder(File outputDmg, File tempFolder) {
        Vector hdiutilcommand = new Vector();
        hdiutilcommand.add("hdiutil");
        hdiutilcommand.add("create");
        hdiutilcommand.add("-ov");
        hdiutilcommand.add("-srcfolder");
        hdiutilcommand.add(tempFolder.getAbsolutePath());//source
        hdiutilcommand.add(outputDmg.getAbsolutePath());//output
        return runCommand(hdiutilcommand);
    }
    /**
     * Runs the tool directly from the argument list, without a shell, and waits for it. Only exit
     * status 0 gives true; a nonzero status, a program that cannot start or an interrupted wait
     * give false. Merged output is discarded, so the child cannot stall on an unread pipe.
     */
    private static boolean runCommand(Vector command) {
        String[] wrapCommand = new String[command.size()];
        for(int i=0; i<command.size(); i++) {
            wrapCommand[i] = (String)command.get(i);
        }
        Process finalProcess;
        try {
            finalProcess = new ProcessBuilder(wrapCommand).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try {
                int resultStatus = finalProcess.waitFor();
                if(resultStatus == 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (InterruptedException e1) {
                return false;
            }
        } catch (IOException e1) {
            return false;
        }
    }
    /**
     * Joins every line of standard output, each followed by a newline, until the stream ends,
     * without checking the exit status. On an error it returns what was read so far, which is
     * empty if the program never started; callers treat an empty string as failure.
     */
    private static String runCommandOutput(Vector command) {
        String[] wrapCommand = new String[command.size()];
        for(int i=0; i<command.size(); i++) {
            wrapCommand[i] = (String)command.get(i);
        }
        Process hdiutilProcess;
        String hdiutilOutput = "";
        String hdiutilResults = "";
        try {
            hdiutilProcess = Runtime.getRuntime().exec(wrapCommand);
            InputStream hdiutilStream = hdiutilProcess.getInputStream();
            BufferedReader hdiutilReader = new BufferedReader(new InputStreamReader(hdiutilStream));
            hdiutilResults = "";
            while((hdiutilOutput = hdiutilReader.readLine()) != null) {
                hdiutilResults += hdiutilOutput+"\n";
            }
        } catch (Exception e1) {
            System.out.println("Error");
            return hdiutilResults;
        }
        return hdiutilResults;
    }
    /**
     * Used both for single files into the temp folder and for the whole temp folder onto the
     * mounted volume, where ditto copies the folder's contents rather than the folder itself.
     */
    private static boolean copyWithDitto(File sourceFolder, File targetFolder) {
        Vector command = new Vector();
        command.add("ditto");
        command.add("-rsrc");
        command.add(sourceFolder.getAbsolutePath());
        command.add(targetFolder.getAbsolutePath());
        return runCommand(command);
    }
    /**
     * Deletes children before their directory, as File.delete fails on a non-empty directory. A
     * failed child does not stop the walk but makes the result false.
     */
    private static boolean deleteRecursively(File tempFolder) {
        boolean noErrors = true;
        if (tempFolder.isDirectory()) {
            String[] children = tempFolder.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(tempFolder, children[i]));
                if (!success) {
                    noErrors = false;
                }
            }
            if(!tempFolder.delete()) {
                noErrors = false;
            }
            return noErrors;
        } else {
            return tempFolder.delete();
        }
    }
}
