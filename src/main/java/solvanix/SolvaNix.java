/*
 * Builds one userscript, deploy.js, in the working directory. It writes a fixed metadata header
 * and a JavaScript bootstrap, then recursively appends the lines of each .js file found under the
 * working directory, and ends with calls that run the bootstrap hooks. The static writer is shared
 * state: main opens it before traverse uses it and closes it at the end.
 */
package solvanix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class SolvaNix {
    /**
     * Null until main opens it, so traverse only works after main has set it.
     */
    static BufferedWriter writer;
    
    public static void main(String[] args) throws IOException {
        writer = new BufferedWriter(new FileWriter(new File("deploy.js")));
        writer.append("// ==UserScript==\n" +
                "// @name        Instasynch Addons\n" +
                "// @namespace   Quillon\n" +
                "// @description autocompletes emotes and or commands\n" +
                "// @include     http://*.instasynch.com/rooms/*\n" +
                "// @include     http://instasynch.com/rooms/*\n" +
                "// @version     1\n" +
                "// @grant       none\n" +
                "// ==/UserScript==\n");
                writer.newLine();
                // The generated afterConnect retries every 100 ms until the page global messages
                // reaches 3, then runs each registered function in order. The arrays are declared
                // before any appended file.
                writer.append("var afterConnectFunctions = [];\n" +
                              "var beforeConnectFunctions = [];\n\n" +
                              
                              "function afterConnect(){\n"+
                              "\tif (messages < 3) {\n"+
                              "\t    setTimeout(function () {afterConnect();}, 100);\n"+
                              "\t    return;\n"+
                              "\t}\n\n"+
                              
                              "\tfor(var i = 0; i< afterConnectFunctions.length;i++){\n"+
                              "\t\tafterConnectFunctions[i]();\n"+
                              "\t}\n"+
                              "}\n"+
                              "function beforeConnect(){\n"+
                              "\tfor(var i = 0; i< beforeConnectFunctions.length;i++){\n"+
                              "\t\tbeforeConnectFunctions[i]();\n"+
                              "\t}\n"+
                              "}");
        // The output file is created relative to this same directory, which is why traverse
        // filters out deploy.js.
        File workingDirectory = new File(System.getProperty("user.dir"));
        traverse(workingDirectory);
        
        // These calls are written after all appended files, so their top-level code runs before
        // the hooks fire.
        writer.append("beforeConnect();\n" +
                      "afterConnect();");
        writer.close();
        
    }
    public static void traverse(File file) throws FileNotFoundException, IOException{
        if(file.isFile()){
            // The checks match the end of the full path, so "lib/deploy.js" and "UrlParser.js" in
            // any folder are skipped.
            if(!file.toString().endsWith(".js") || file.toString().endsWith("UrlParser.js") || file.toString().endsWith("deploy.js"))
                return;
            
            System.out.println(file.toString());
            
            BufferedReader reader = new BufferedReader(new FileReader(file));
            while(reader.ready()){
                // newLine writes the platform separator, so each copied line ends with the local
                // line ending.
                writer.append(reader.readLine());
                writer.newLine();
            }
            reader.close();
        }else if(file.isDirectory()){
            // Any path ending in .git is not descended into.
            if(file.toString().endsWith(".git"))
                return;
            // listFiles gives no guaranteed order, so entries are sorted by name in plain String
            // order to merge files in the same order on every system.
            File[] files = file.listFiles();
            Arrays.sort(files, Comparator.comparing(File::getName));
            for(File f : files){
                traverse(f);
            }
        }
    }
    
}
