/*
 * Builds, names and zips the generated book files under the repository base folder. Files go in a
 * subfolder made of "Livros Fiscais/" plus the lowercased process type, created on demand. A
 * process names its files with buildName, writes them through createFile and packs them with one
 * of the zip methods. Each zip method deletes the zip again when nothing was added and reports any
 * failure as one generic exception after printing the stack trace.
 */
package br.com.meldaria.mgelivrosfiscais.model.util;

import br.com.meldaria.modelcore.util.DefaultProcessInfo;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;

public class FileUtils {

  /**
   * SimpleDateFormat is not thread-safe, and every buildName call shares this instance, which is
   * why buildName is synchronized.
   */
  private static SimpleDateFormat formato = new SimpleDateFormat("ddMMyyyy");
  private static final String PATH_BASE = "Livros Fiscais/";

  /**
   * Reads a resource of the web application (a report template) whole and closes its stream.
   */
  public static byte[] lerRecurso(ServletContext contexto, String caminho) throws IOException {
    try (InputStream in = contexto.getResourceAsStream(caminho)) {
      return IOUtils.toByteArray(in);
    }
  }

  private static File getFolder(DefaultProcessInfo info) {
    File result = new File(SWRepositoryUtils.getBaseFolder(), PATH_BASE + info.getType().toLowerCase());
    if (!result.exists()) {
      result.mkdirs();
    }

    return result;
  }

  /**
   * An existing file with the same name is replaced by an empty one.
   */
  public static File createFile(DefaultProcessInfo info, String idProc, String extensao) throws IOException {
    File folder = getFolder(info);

    String uf = "";
    if (!StringUtils.isEmpty(info.getUf())) {
      uf = "_" + info.getUf();
    }

    File file = new File(folder, buildName(info, idProc, extensao));
    if (file.exists()) {
      file.delete();
      file.createNewFile();
    } else if (!file.exists()) {
      file.createNewFile();
    }

    return file;
  }

  /**
   * Joins type, company code, an optional "_UF", today's date as ddMMyyyy and idProc with
   * underscores, then appends the extension. For example, type "X", company 1, no UF and idProc
   * "77" give "X_1_<ddMMyyyy>_77.zip".
   */
  public static synchronized String buildName(DefaultProcessInfo info, String idProc, String extensao) {
    String result = "";
    String uf = "";

    if (!StringUtils.isEmpty(info.getUf())) {
      uf = "_" + info.getUf();
    }

    result = info.getType() + "_" + info.getCodEmpresa() + uf + "_" + formato.format(TimeUtils.getNow()) + "_" + idProc + extensao;
    return result;
  }

  /**
   * Packs the main file and the error file into the zip named by info. Each is added only if
   * non-empty and is deleted in either case once checked. Returns true when at least one entry was
   * written.
   */
  public static boolean zipFiles(DefaultProcessInfo info, String idProc) throws Exception {
    boolean result = false;
    File zipFile = null;
    ZipOutputStream out = null;
    File folderBase = getFolder(info);
    try {
      zipFile = new File(folderBase, info.getNomeArquivo());
      out = new ZipOutputStream(new FileOutputStream(zipFile));

      byte[] buf = new byte[1024];
      if (info.getFile() != null && info.getFile().exists()) {
        if (info.getFile().length() > 0) {
          addFile(info.getFile(), out, buf);
          result = true;
        }
        info.getFile().delete();

      }

      if (info.getFileError() != null && info.getFileError().exists()) {
        if (info.getFileError().length() > 0) {
          addFile(info.getFileError(), out, buf);
          result = true;
        }
        info.getFileError().delete();
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw new Exception("Não foi possível compactar o arquivo.");
    } finally {
      if (out != null) {
        out.close();
      }
      // An empty zip is removed after its stream is closed.
      if (out != null && !result) {
        zipFile.delete();
      }
    }
    return result;
  }

  private static void addFile(File file, ZipOutputStream out, byte[] buf) throws Exception {
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      // The entry holds the bare file name without its folder, and the content is copied in
      // buffer-sized chunks.
      out.putNextEntry(new ZipEntry(file.getName()));
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      out.closeEntry();
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * Gathers every file in the type folder whose name contains idProc, which buildName puts at the
   * end of each name, so the files of all companies in one process land in one zip. If the zip
   * already exists it is left as it is and true is returned. The folder is listed before the zip
   * is created, and the zip's own name is skipped as well.
   */
  public static boolean zipFilesMultiEmpresa(String idProc, String type, String nomeArquivo) throws Exception {
    boolean result = false;
    File zipFile = null;
    ZipOutputStream out = null;
    File folderBase = getFolder(type);
    File[] files = folderBase.listFiles();

    try {
      zipFile = new File(folderBase, nomeArquivo);
      if (zipFile.exists()) {
        return true;
      }
      out = new ZipOutputStream(new FileOutputStream(zipFile));
      byte[] buf = new byte[1024];

      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (file.getName().contains(idProc) && !file.getName().equals(nomeArquivo)) {
          addFile(file, out, buf);
          result = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new Exception("Não foi possível compactar o arquivo.");
    } finally {
      if (out != null) {
        out.close();
      }
      if (out != null && !result) {
        zipFile.delete();
      }
    }
    return result;
  }

  /**
   * Paths are relative to the repository base folder, while the zip is written to the type folder;
   * missing paths are skipped.
   */
  public static boolean zipFilesMultiplosArquivos(String type, String nomeArquivo, Collection<String> paths) throws Exception {
    boolean result = false;
    File zipFile = null;
    ZipOutputStream out = null;
    File folderBase = SWRepositoryUtils.getBaseFolder();

    try {
      zipFile = new File(getFolder(type), nomeArquivo);

      out = new ZipOutputStream(new FileOutputStream(zipFile));
      byte[] buf = new byte[1024];

      for (String path : paths) {
        File file = new File(folderBase, path);
        if (file.exists()) {
          addFile(file, out, buf);
          result = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new Exception("Não foi possível compactar o arquivo.");
    } finally {
      if (out != null) {
        out.close();
      }

      if (out != null && !result) {
        zipFile.delete();
      }
    }
    return result;
  }

  private static File getFolder(String type) {
    File result = new File(SWRepositoryUtils.getBaseFolder(), PATH_BASE + type.toLowerCase());
    if (!result.exists()) {
      result.mkdirs();
    }

    return result;
  }

}
