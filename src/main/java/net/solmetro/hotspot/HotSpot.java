/*
 * Runs as a Java agent in a live JVM and swaps the bytecode of classes that are already loaded for
 * bytes read from class files in a directory. agentmain splits its argument into a directory and a
 * comma-separated list of simple class names. updateClass then gets one file per name from
 * getClassBytes and matches each name to a loaded class. The byte list and the name array share
 * indexes, so entry i of each describes the same class, and all definitions go to a single
 * redefineClasses call.
 */
package net.solmetro.hotspot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;

public class HotSpot
{
  // 这里面没有重新加载类的逻辑
  // 作用只是把新的字节码加进去

  public static void agentmain(String args, Instrumentation inst) throws Exception
  {
    if (args == null || args.length() < 0) return; // 参数异常

    // For "/tmp/out Foo,Bar", the directory is "/tmp/out" and the names are "Foo,Bar"; any tokens
    // after the second are ignored.
    String[] split = args.split(" ");
    if (split.length < 2) return; // 缺少参数

    String classPath = split[0];
    String clz = split[1];

    updateClass(classPath, clz, inst);
  }

  public static void updateClass(String filePath, String classNameStr, Instrumentation inst)
  {
    System.out.println("热更开始" + filePath);
    System.out.println("更新类" + classNameStr);
    try
    {
      //  先获取路径下的文件
      String[] classNames = classNameStr.split(",");
      List<byte[]> classBytes = getClassBytes(filePath, classNames);
      if(classBytes == null || classBytes.size() < classNames.length)
      {
        System.out.print("文件个数和类个数不对应, 文件名个数 = " + classBytes.size() + "类名个数 = " + classNames.length);
        return;
      }

      // 准备热更新类定义
      Class<?>[] allClass = inst.getAllLoadedClasses(); // 所有已加载的类
      ClassDefinition[] classDefinitions = new ClassDefinition[classNames.length];
      for(int i = 0; i < classNames.length; i ++)
      {
        String clazz = classNames[i]; // 类名

        System.out.println("className : " + clazz);
        for(int j = 0; j < allClass.length; j ++)
        {
          Class<?> aClass = allClass[j];
          String name = aClass.getName();
          String[] split = name.split("\\.");
          // A match uses only the part after the last dot, so "a.Foo" and "b.Foo" both match
          // "Foo", and the first one in getAllLoadedClasses order is taken.
          String className = split[split.length - 1]; // 获取最后一个单词 即类名

          if(className.equals(clazz))
          {
            System.out.println("找到类" + clazz);
            classDefinitions[i] = new ClassDefinition(aClass, classBytes.get(i));
            break;
          }
        }
        // An unmatched name throws before redefineClasses, so no class is redefined.
        if(classDefinitions[i] == null) throw new ClassNotFoundException(clazz);
      }

      // 热更新已加载的类
      inst.redefineClasses(classDefinitions);
      System.out.print("热更成功" + classNameStr);
    }
    catch (IOException ioException)
    {
      System.out.print(ioException.getMessage());
    }
    catch (ClassNotFoundException classNotFoundException)
    {
      System.out.print(classNotFoundException.getMessage());
    }
    catch (UnmodifiableClassException unmodifiableClassException)
    {
      System.out.print(unmodifiableClassException.getMessage());
    }
  }

  public static List<byte[]> getClassBytes(String filePath, String[] classNames) throws IOException
  {
    List<byte[]> files = new ArrayList<>();

    for (int i = 0; i < classNames.length; i ++)
    {
      String clazz = classNames[i];

      //.class文件名
      File classFile = new File(filePath + "/" + clazz + ".class");
      FileInputStream in = new FileInputStream(classFile);
      byte[] bytes = new byte[in.available()];

      //读取内容
      in.read(bytes);
      in.close();
      files.add(bytes);
    }
    return files;
  }
}
