/*
 * Lists a folder through the storage provider and expands each archive file found into entries for
 * its contents, going into archives nested inside archives up to a depth limit. scanFolder lists
 * the folder. For archive files within the limit, it first downloads the file to a temporary file
 * when the storage is remote, then calls addEntries. addEntries opens the archive, extracts nested
 * archives into a temporary work folder and recurses. collectArchiveEntries handles a path that
 * points inside an archive; addArchiveEntries follows that path's segments to list only what lies
 * under it. Temporary files and folders are deleted in finally blocks.
 */
package DravoDor;

import java.io.File;
import java.io.IOException;

class RecursiveDirectoryLister extends ArchiveListerBase
{
  /**
   * scanFolder replaces this list; collectArchiveEntries appends to whatever list is current.
   * getResults returns it.
   */
  private FileList results;
  
  /**
   * 0 when IncludeSubdirectories is off; otherwise DirectoryRetrievalDepth, where -1 means no
   * limit.
   */
  private final int maxDepth;
  
  public RecursiveDirectoryLister(StorageProvider provider, ConnectionContext context, CommandOperations operations)
    throws AdoException
  {
    super(provider, context, operations);
    this.results = StorageUtils.createResults(context);
    
    this.maxDepth = (StringUtils.toBoolean(context.getProperty("IncludeSubdirectories"), false) ? StringUtils.toInt(context
      .getProperty("DirectoryRetrievalDepth"), -1) : 0);
  }
  
  @Override
  protected void scanFolder(FileEntry folder)
    throws AdoException
  {
    FileList listResults = provider.list(folder);
    // An empty listing becomes the result as it is, and no archives are examined.
    if (listResults.size() == 0)
    {
      this.results = listResults;
      return;
    }
    this.results = StorageUtils.createEmptyResults();
    
    for (int i = 0; i < listResults.size(); i++)
    {
      FileEntry listResult = listResults.get(i);
      
      // Each listed entry is appended before its archive contents, so an archive's contents follow
      // it.
      this.results.append(listResult);
      
      ArchiveListerBase.ArchiveType type = detectArchiveType(listResult.getName());
      if ((listResult.isFile()) && (type != ArchiveListerBase.ArchiveType.UNKNOWN))
      {
        // Example: an archive that relativeDepth places at 0 gets depth 1. It is expanded when
        // maxDepth is 1 or more, or -1. It is skipped when maxDepth is 0, that is, when
        // subdirectories are off.
        int depth = StorageUtils.relativeDepth(folder.getPath(), listResult) + 1;
        if ((depth <= this.maxDepth) || (this.maxDepth == -1))
        {
          String filePath = listResult.getPath();
          try
          {
            // A remote archive is first downloaded to a temporary file named after the entry. The
            // transfer output is set before the download, and the FileTarget is closed even if the
            // download throws.
            if (this.remote)
            {
              filePath = StringUtils.joinPath(StringUtils.getTempFolder(), listResult.getName());
              OutputTarget session = null;
              try
              {
                session = new FileTarget(filePath, false);
                this.transfer.setOutput(session);
                this.provider.download(listResult.clone());
              }
              finally
              {
                if (session != null) {
                  session.close();
                }
              }
            }
            // The contents are gathered in a separate list, then appended after the archive entry
            // itself.
            FileList archiveResults = StorageUtils.createResults(this.context);
            
            addEntries(listResult.getPath(), type, filePath, archiveResults, depth);
            this.results.appendAll(archiveResults);
          }
          catch (Exception e)
          {
            // Any failure, including a download failure, is rethrown as an AdoException.
            throw ErrorFactory.wrap(e);
          }
          finally
          {
            // Only the downloaded copy is deleted; a local archive is never removed.
            if (this.remote) {
              StringUtils.deleteFile(filePath);
            }
          }
        }
      }
    }
  }
  
  @Override
  protected void collectArchiveEntries(FileEntry folder, ArchiveListerBase.ArchiveType archiveType, String localPath, String[] path, int nextLevel, String fullPath)
    throws AdoException
  {
    // When nextLevel equals the path length, no inner segments are left and every entry of the
    // archive is listed. Otherwise the remaining segments are followed.
    if (nextLevel == path.length) {
      addEntries(folder.getPath(), archiveType, localPath, this.results, 0);
    } else {
      addArchiveEntries(archiveType, localPath, path, nextLevel, this.results, fullPath, 0);
    }
  }
  
  public FileList getResults()
  {
    return this.results;
  }
  
  private void addEntries(String folderPath, ArchiveListerBase.ArchiveType archiveType, String localPath, FileList archiveResults, int depth)
    throws AdoException
  {
    // Stops before opening the archive when depth is already past a non-negative limit.
    if ((this.maxDepth >= 0) && (depth > this.maxDepth)) {
      return;
    }
    ArchiveListerBase.ArchiveReader archive = openArchive(localPath, archiveType);
    
    // Each call gets its own uniquely named work folder. The folder is deleted, and the archive
    // closed, in finally.
    String workfolder = StringUtils.joinPath(StringUtils.getTempFolder(), 
        StringUtils.newUniqueName());
    try
    {
      archive.open();
      
      for (int i = 0; i < archive.getEntryCount(); i++)
      {
        String entryName = archive.getEntryName(i);
        String entryPath = buildEntryPath(folderPath, entryName);
        // Depth grows by the number of separators in the entry name. Example: at depth 1, a name
        // with three separator-split parts gives 1 + 3 - 1 = 3.
        int entryDepth = depth + StringUtils.split(entryName, true, File.separator).length - 1;
        if ((this.maxDepth >= 0) && (entryDepth > this.maxDepth)) {
          continue;
        }
        ArchiveListerBase.ArchiveType sourceType = detectArchiveType(entryName);
        String fullname = getBaseName(entryName);
        if (sourceType != ArchiveListerBase.ArchiveType.UNKNOWN)
        {
          // A nested archive whose canonical extraction path falls outside the work folder is
          // skipped entirely: it is neither extracted nor listed.
          if (!isInsideFolder(workfolder, StringUtils.joinPath(workfolder, entryName))) {
            continue;
          }
          archive.setExtractFolder(workfolder);
          
          archive.extract(entryName);
          
          String archivePath = StringUtils.joinPath(workfolder, entryName);
          // A gzip holds one compressed stream and no entry list of its own. The archive inside it
          // therefore keeps the gzip's path, is not listed separately, and takes no extra depth.
          if (archiveType == ArchiveListerBase.ArchiveType.GZIP)
          {
            entryPath = folderPath;
          }
          else
          {
            // The last argument is false for entry names that end with the separator.
            FileEntry entryResult = new FileEntry(this.context
              .getConnectionType(), entryPath, fullname, 
              !entryName.endsWith(File.separator));
            
            archiveResults.append(entryResult);
          }
          addEntries(entryPath, sourceType, archivePath, archiveResults, archiveType == ArchiveListerBase.ArchiveType.GZIP ? 
            entryDepth : entryDepth + 1);
        } else if (archiveType != ArchiveListerBase.ArchiveType.GZIP) {
          archiveResults.append(new FileEntry(this.context
            .getConnectionType(), entryPath, fullname, !entryName.endsWith(File.separator)));
        }
      }
    }
    catch (Exception e)
    {
      throw ErrorFactory.wrap(e);
    }
    finally
    {
      archive.close();
      StringUtils.deleteFolder(workfolder);
    }
  }
  
  private void addArchiveEntries(ArchiveListerBase.ArchiveType archiveType, String localPath, String[] path, int nextLevel, FileList archiveResults, String fullPath, int depth)
    throws AdoException
  {
    // A caller passes nextLevel beyond the path length once the path is used up. That placeholder
    // state makes every entry match and turns on the depth check.
    boolean isPlaceholder = nextLevel > path.length;
    if ((isPlaceholder) && (this.maxDepth >= 0) && (depth > this.maxDepth)) {
      return;
    }
    ArchiveListerBase.ArchiveReader archive = openArchive(localPath, archiveType);
    
    String workfolder = StringUtils.joinPath(StringUtils.getTempFolder(), 
        StringUtils.newUniqueName());
    try
    {
      archive.open();
      if (archiveType != ArchiveListerBase.ArchiveType.GZIP)
      {
        // Joins path segments from nextLevel until one names an archive, leaving nextLevel just
        // after that segment. Example: with segments x.zip, dir, in.zip, f.csv and nextLevel 1,
        // archivePath becomes dir + separator + in.zip and nextLevel becomes 3.
        StringBuilder archivePath = new StringBuilder();
        boolean isLastPath = false;
        while (nextLevel < path.length)
        {
          if (archivePath.length() > 0) {
            archivePath.append(File.separator);
          }
          archivePath.append(path[nextLevel]);
          
          boolean isArchive = detectArchiveType(path[nextLevel]) != ArchiveListerBase.ArchiveType.UNKNOWN;
          if (isArchive)
          {
            isLastPath = true;
            nextLevel++;
            break;
          }
          nextLevel++;
        }
        // When no segment named an archive, a trailing separator is added, so the prefix test
        // matches "dir" + separator but not "dir2".
        if (!isLastPath) {
          archivePath.append(File.separator);
        }
        for (int i = 0; i < archive.getEntryCount(); i++)
        {
          String entryName = archive.getEntryName(i);
          boolean matched = (isPlaceholder) || (entryName.startsWith(archivePath.toString()));
          if (matched)
          {
            String entryPath = buildEntryPath(fullPath, entryName);
            // Only the levels below archivePath count. Math.max holds the depth at 0 when the
            // remainder splits into no parts.
            int entryDepth = Math.max(0, depth + StringUtils.split(entryName
              .substring(archivePath.length()), true, File.separator).length - 
              1);
            if ((this.maxDepth >= 0) && (entryDepth > this.maxDepth)) {
              continue;
            }
            ArchiveListerBase.ArchiveType sourceType = detectArchiveType(entryName);
            String fullname = getBaseName(entryName);
            if (sourceType != ArchiveListerBase.ArchiveType.UNKNOWN)
            {
              // With the path used up and the walk ending on a folder, a nested non-gzip archive
              // is listed as an entry itself, and its contents go one level deeper.
              if ((nextLevel >= path.length) && 
                (!isLastPath) && 
                (sourceType != ArchiveListerBase.ArchiveType.GZIP))
              {
                archiveResults.append(new FileEntry(this.context
                  .getConnectionType(), entryPath, fullname, !entryName
                  .endsWith(File.separator)));
                
                entryDepth++;
              }
              // Same canonical-path check as in addEntries: entries resolving outside the work
              // folder are skipped.
              if (!isInsideFolder(workfolder, StringUtils.joinPath(workfolder, entryName))) {
                continue;
              }
              archive.setExtractFolder(workfolder);
              
              archive.extract(entryName);
              
              String archiveTemp = StringUtils.joinPath(workfolder, entryName);
              // nextLevel is already past the archive's segment, so the nested walk follows the
              // next one. When the path is used up, nextLevel + 1 exceeds its length, so the nested
              // walk becomes a placeholder and lists everything.
              addArchiveEntries(sourceType, archiveTemp, path, nextLevel < path.length ? nextLevel : nextLevel + 1, archiveResults, entryPath, entryDepth);
            }
            else if (!entryName.equalsIgnoreCase(archivePath.toString()))
            {
              archiveResults.append(new FileEntry(this.context
                .getConnectionType(), entryPath, fullname, !entryName
                .endsWith(File.separator)));
            }
          }
        }
      }
      else
      {
        // Only the gzip's first entry is considered. If it is an archive that stays inside the
        // work folder, the walk continues into it with the same level and depth.
        String entryName = archive.getEntryName(0);
        ArchiveListerBase.ArchiveType sourceType = detectArchiveType(entryName);
        if ((sourceType != ArchiveListerBase.ArchiveType.UNKNOWN) &&
          (isInsideFolder(workfolder, StringUtils.joinPath(workfolder, entryName))))
        {
          archive.setExtractFolder(workfolder);
          
          archive.extract(entryName);
          
          String archiveTemp = StringUtils.joinPath(workfolder, entryName);
          
          addArchiveEntries(sourceType, archiveTemp, path, nextLevel, archiveResults, fullPath, depth);
        }
        else if (isPlaceholder)
        {
          // With nothing to descend into and the path used up, the gzip itself is listed as a
          // file. Its base name is split on "/" for remote storage and on the platform separator
          // otherwise.
          archiveResults.append(new FileEntry(this.context
            .getConnectionType(), fullPath, getBaseName(fullPath, this.remote ? 
            "/" : File.separator), true));
        }
      }
    }
    catch (Exception e)
    {
      throw ErrorFactory.wrap(e);
    }
    finally
    {
      archive.close();
      StringUtils.deleteFolder(workfolder);
    }
  }
  
  private static String getBaseName(String path)
  {
    return getBaseName(path, File.separator);
  }
  
  /**
   * Canonical paths resolve ".." and links before the prefix test. Adding the separator keeps a
   * folder such as "/tmp/ab" from counting as inside "/tmp/a". An IOException propagates and is
   * wrapped by the callers.
   */
  private static boolean isInsideFolder(String folder, String path)
    throws IOException
  {
    String base = new File(folder).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }
  
  private static String getBaseName(String path, String separator)
  {
    String[] pathSections = StringUtils.split(path, true, separator);
    return pathSections[(pathSections.length - 1)];
  }
}
