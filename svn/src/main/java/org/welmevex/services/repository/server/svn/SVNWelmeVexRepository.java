/*
 * Implements the repository service on top of a Subversion repository reached through SVNKit, with
 * one SVNRepository held for the object's lifetime. Writes get a commit editor and open the root.
 * They then open or add the folders along a path, add or open a file and stream its content as a
 * delta, and close everything in reverse order so that closeEdit commits; after a failure the
 * editor is still referenced, and a finally block aborts the edit. Reads use checkPath, info,
 * getFile and getDir, and access rights are checked through the inherited accessManager. Symbolic
 * links are kept as an MB_SymLink property plus sibling entries named with SYM_FILE_EXTENSION or
 * SYM_DIR_EXTENSION; saves and loads retry through the link when Subversion reports one of the
 * node-kind error codes below, and info and folder listings resolve links by property. Write
 * operations first put the session's credentials into the repository's one authentication manager,
 * so that manager is state shared by all calls.
 */
package org.welmevex.services.repository.server.svn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.eclipse.emf.common.util.URI;
import org.welmevex.dosgi.repository.descriptor.ConstraintViolationException;
import org.welmevex.dosgi.repository.descriptor.InvalidRevisionException;
import org.welmevex.dosgi.repository.descriptor.InvalidValueException;
import org.welmevex.dosgi.repository.descriptor.LockedException;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.OptionMapEntry;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.dosgi.repository.descriptor.PathFileContentMapEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;
import org.welmevex.services.repository.server.IWelmeVexDirEntry;
import org.welmevex.services.repository.server.IWelmeVexExtendedRepositoryLogEntry;
import org.welmevex.services.repository.server.IWelmeVexRepository;
import org.welmevex.services.repository.server.IWelmeVexRepositoryLogEntry;
import org.welmevex.services.repository.server.IWelmeVexRepositoryLogPath;
import org.welmevex.services.repository.server.IWelmeVexSession;
import org.welmevex.services.repository.server.WelmeVexNodeKind;
import org.welmevex.services.repository.server.WelmeVexRepositoryNodeChangeType;
import org.welmevex.services.repository.server.common.AbstractWelmeVexRepository;
import org.welmevex.services.repository.server.common.AccessManager;
import org.welmevex.services.repository.server.common.WelmeVexRepositoryPathMappingHelper;
import org.welmevex.services.repository.server.impl.WelmeVexExtendedRepositoryLogEntryImpl;
import org.welmevex.services.repository.server.impl.WelmeVexRepositoryLogEntryImpl;
import org.welmevex.services.repository.server.impl.WelmeVexRepositoryLogPathImpl;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * The accessManager, lockManager and dependenciesManager fields, the notify methods, the option
 * helpers and the symbolic-link settings used below all come from AbstractWelmeVexRepository; the
 * protected overrides here, such as infoFileSystem, internalLoadFile and getFileProperty, fill in
 * methods that the base declares.
 */
public class SVNWelmeVexRepository extends AbstractWelmeVexRepository
    implements IWelmeVexRepository
{

  // svn: properties that are exposed without their prefix
  private static final String[] EXPOSE_SVN_PROPERTIES = {"mime-type"};
  /**
   * Used as the base revision for openRoot, openDir and openFile; callers' revision strings of
   * "-1" parse to this same value through parseRevision, which SVNKit takes as the latest
   * revision.
   */
  private static final long REVISION_HEAD = -1L;
  /**
   * These three codes are matched against a thrown SVNException by exceptionErrorCodeEquals:
   * internalSaveFile and internalLoadFile choose a symbolic-link retry from the first two, and
   * createFolderPath uses the third to switch from addDir to openDir.
   */
  private static final int SVN_ERROR_CODE_DIR_ACCESS_TO_FILE = 160016;
  private static final int SVN_ERROR_CODE_FILE_ACCESS_TO_DIR = 160017;
  private static final int SVN_ERROR_CODE_FILE_EXISTING = 160020;

  /**
   * Every operation works on this one instance; createSVNAuthentication casts its authentication
   * manager to BasicAuthenticationManager, so the repository must be built with that manager type
   * or those calls fail with ClassCastException.
   */
  private final SVNRepository svnRepository;

  public SVNWelmeVexRepository(final SVNRepository svnRepository)
  {
    super();
    this.svnRepository = svnRepository;
  }

  /**
   * Closes the folders that createFolderPath opened with createForLastSegment false. The path is
   * split the same way, element 0 becomes the authority, and closeDir runs once for each non-empty
   * element except the last. For a URI with authority p and path /b/c.txt, the split gives ["",
   * "b", "c.txt"] and element 0 becomes "p", so two closeDir calls undo /p and /p/b. The root
   * opened by openRoot stays open.
   */
  private void closeOpenDirs(URI uri, final ISVNEditor editor)
      throws SVNException
  {
    final String[] folders;

    // A bare "/" path and a null path both give one slot that holds only the authority; splitting
    // "/" itself would give an empty array, and the assignment to element 0 would fail.
    if("/".equals(uri.path())) {
      folders = new String[1];
    } else if(uri.path() != null) {
      // The leading slash makes element 0 an empty string, which is then overwritten with the
      // authority, so the authority counts as the first folder.
      folders = uri.path().split("/");
    } else {
      folders = new String[1];
    }
    folders[0] = uri.authority();

    for(int i=0; i < folders.length-1; i++) {
      if(!"".equals(folders[i])) {
        editor.closeDir();
      }
    }
  }

  /**
   * Opens or adds, inside the current edit, each folder from the authority down to the parent of
   * the last path element, or down to the last element itself when createForLastSegment is true.
   * Paths are built up step by step, e.g. /p and then /p/b. Every folder handled stays open, so
   * the caller must later balance it with closeOpenDirs, plus one closeDir for the last element
   * when it was included. An SVNException from openDir or addDir is printed, and the loop goes on
   * with the next folder.
   */
  private void createFolderPath(URI uri, URI availablePath, final ISVNEditor editor, boolean createForLastSegment) {
    final String[] folders;
    String path = "";

    if("/".equals(uri.path())) {
      folders = new String[1];
    } else if(uri.path() != null) {
      folders = uri.path().split("/");
    } else {
      folders = new String[1];
    }
    folders[0] = uri.authority();
    // The authority is folder 0 but not a URI segment, hence the plus one. If availablePath has
    // the segments [b], the count is 2, so /p and /p/b are opened and deeper folders are added;
    // with a null availablePath the count is 0 and every folder goes through addDir.
    int availableSegmentsCount = availablePath != null ? availablePath.segmentCount() + 1 : 0;

    int folderCount = folders.length;
    // Dropping the last element leaves out the file name, so only its parents are handled.
    if(!createForLastSegment)
      folderCount -= 1;
    for(int i=0; i<folderCount; i++) {
      // Empty elements come from doubled slashes; skipping them here and in closeOpenDirs keeps
      // the opens and closes equal in number.
      if(!"".equals(folders[i])) {
        path += "/" + folders[i];
        try {
          if(i < availableSegmentsCount) {
            // its available as folder structure, just open the dir
            editor.openDir(path, REVISION_HEAD);
          } else {
            try {
              editor.addDir(path, null, -1);
            } catch(SVNException exc) {
              // A folder that already exists is opened instead, so the edit can go down into it;
              // with any other code the folder is neither added nor opened.
              if(exceptionErrorCodeEquals(exc, SVN_ERROR_CODE_FILE_EXISTING)) {
                // its available, so we just open the dir
                editor.openDir(path, REVISION_HEAD);
              }
            }
          }
        } catch(SVNException e) {
          System.out.println(e.getErrorMessage());
        }
      }
    }
  }

  /**
   * Replaces the authentications of the repository's shared manager with two entries, both bound
   * to the repository location. One is a password entry built from the session's username and
   * password values, and the other is a username-only entry for the same user. Later requests
   * through svnRepository use these until the next call replaces them, and so does the copy client
   * that is given the same manager.
   */
  private void createSVNAuthentication(final IWelmeVexSession session,
      boolean authenticateByPassword)
  {
    String username = session.getValueForKey("username");
    final SVNAuthentication svnUserAuthentication =  new SVNPasswordAuthentication(username,
        session.getValueForKey("password"), false, svnRepository.getLocation(), false);

    final SVNAuthentication svnUserNameAuthentication = new SVNUserNameAuthentication(username, false, svnRepository.getLocation(), false);

    ((BasicAuthenticationManager)svnRepository.getAuthenticationManager()).setAuthentications(new SVNAuthentication[] { svnUserAuthentication, svnUserNameAuthentication });

  }

  /**
   * Runs the access check, then the lock check, and only then internalSaveFile in create mode,
   * which commits the file in its own edit and returns the delta checksum. Checked exceptions from
   * the access check are rethrown wrapped as runtime exceptions.
   */
  @Override
  public String createFile(IWelmeVexSession session,
      final URI fileUri, InputStream initalFileContent, String logMessage, OptionsMap options)
      throws RepositoryAuthentificationException, InvalidValueException,
      ConstraintViolationException, UnresolvedReferencesException
  {
    try {
      accessManager.checkAccessRights(session, fileUri, AccessManager.WRITE);
    } catch(NonExistingResourceException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    } catch(LockedException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    // If the lock manager throws for this user and path, it does so before any editor exists, so
    // there is nothing to abort.
    lockManager.checkCompletlyAccessibleForUser(fileUri, session.getValueForKey("username"));
    return internalSaveFile(session, fileUri, initalFileContent, logMessage, MODE_CREATE, options);
  }

  /**
   * Creates every missing folder of directoryUri, its last segment included, in one commit and
   * returns "OK". The available prefix is looked up before getCommitEditor, as commit does for all
   * its paths, so no lookup runs while the edit is open. Any exception is passed through
   * _createWrappedRepositoryRuntimeException and thrown.
   */
  @Override
  public String createDir(IWelmeVexSession session, URI directoryUri,
      String logMessage, OptionsMap options) throws RepositoryAuthentificationException
  {
    ISVNEditor editor = null;
    createSVNAuthentication(session, false);
    URI availURI = getAvailablePathURI(session, directoryUri);

    try {
      editor = svnRepository.getCommitEditor(logMessage, null, true, null);
      editor.openRoot(REVISION_HEAD);
      _internalCreateDir(session, editor, availURI, directoryUri, logMessage, true);
    return "OK";
    } catch(final Exception exc) {
      throw _createWrappedRepositoryRuntimeException(exc);
    }
  }

  /**
   * Updates an existing file inside an edit that the caller owns and commits later; commit uses it
   * for each check-in entry. No folders are opened, so the file is reached by its full path from
   * the root, and openRoot must already have been called. Listeners are notified as soon as the
   * file is closed in the edit, before the caller's closeEdit.
   */
  private String checkInFile(IWelmeVexSession session, ISVNEditor editor,
      URI fileUri, InputStream fileContent, String logMessage)
      throws InvalidValueException, RepositoryAuthentificationException,
      LockedException
  {
    try {
      accessManager.checkAccessRights(session, fileUri, AccessManager.WRITE);
    } catch(NonExistingResourceException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    try {
      // the path is decoded twice, as it may arrive encoded more than once
      String filePath = "/" + fileUri.authority();
      String path = fileUri.path();
      if(path != null) {
        filePath += path;
      }
      // With two passes, text holding %2520 turns into %20 and then into a space.
      final String decodedPath = org.eclipse.emf.common.util.URI.decode(org.eclipse.emf.common.util.URI.decode(filePath));
      // Rights are checked for both the raw and the decoded form, and only the decoded form is
      // then used in the edit.
      checkDecodedPathAccessRights(session, filePath, decodedPath, AccessManager.WRITE);
      filePath = decodedPath;

      editor.openFile(filePath, REVISION_HEAD);
      editor.applyTextDelta(filePath, null);
      SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
      // The delta is computed against an empty source at offset 0, so the new content replaces the
      // stored text as a whole instead of being diffed against it.
      String checksum = deltaGenerator.sendDelta(filePath, new ByteArrayInputStream(new byte[0]), 0, fileContent, editor, false);
      editor.closeFile(filePath, checksum);

      notifyUpdateModel(fileUri, session);
    return checksum;
    } catch(SVNException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
  }

  /**
   * Adds a new file inside an edit that the caller owns; commit uses it for each create entry.
   * Parent folders are opened or added first, the content is sent, and the folders are closed
   * again, so the editor is back at the root for the next entry. Returns "OK" rather than the
   * checksum.
   */
  private String createFile(IWelmeVexSession session, ISVNEditor editor,
      URI availablePath, URI fileUri, InputStream fileContent, String logMessage)
      throws InvalidValueException, RepositoryAuthentificationException,
      LockedException, NonExistingResourceException
  {
    try {
      accessManager.checkAccessRights(session, fileUri, AccessManager.WRITE);
    } catch(NonExistingResourceException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    } catch(LockedException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    try {
      final URI uri = fileUri;
      // Create the folders
      createFolderPath(uri, availablePath, editor, false);
      // create the file
      String filePath = "/" + uri.authority();
      String path = uri.path();
      if(path != null) {
        filePath += path;
      }

      editor.addFile(filePath, null, -1);
      editor.applyTextDelta(filePath, null);
      SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();

      // This overload has no base stream and, with the last argument true, gives the checksum that
      // closeFile receives.
      String checksum = deltaGenerator.sendDelta(filePath, fileContent, editor, true);
      editor.closeFile(filePath, checksum);
      closeOpenDirs(uri, editor);

      notifyCreateModel(fileUri, session);
    return "OK";
    } catch(SVNException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
  }

  /**
   * Deletes a path inside the caller's edit, using revision as the base revision of the entry, and
   * notifies listeners at once; the commit is left to the caller. Rights are checked before
   * anything is sent to the editor.
   */
  private void delete(IWelmeVexSession session, ISVNEditor editor, URI uri, String logMessage, String revision)
   throws RepositoryAuthentificationException, LockedException, NonExistingResourceException {
    accessManager.checkAccessRights(session, uri, AccessManager.WRITE);
    try {
      editor.deleteEntry(WelmeVexRepositoryPathMappingHelper.normalizePathfromURI(uri), parseRevision(revision));
      notifyDeleteModel(uri, session);
    } catch(SVNException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
  }

  /**
   * Converts the revision strings used throughout, where "-1" stands for the latest revision. For
   * example "12" gives 12, while non-numeric text such as "abc", or null, makes Long.valueOf throw
   * NumberFormatException, which is rethrown wrapped as a runtime exception.
   */
  private static long parseRevision(String revisionString) {
    try {
      return Long.valueOf(revisionString);
    } catch(NumberFormatException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
  }

  /**
   * Adds the folders of directoryUri, including its last segment, inside the edit, and closes them
   * again. With closeEditor true the root is closed and the edit committed; when folder creation
   * threw, the edit is aborted in finally. Listeners are notified only after success.
   */
  private String _internalCreateDir(IWelmeVexSession session, ISVNEditor editor, URI availablePath, URI directoryUri, String logMessage, boolean closeEditor)
      throws RepositoryAuthentificationException, LockedException,
      NonExistingResourceException, Exception
  {
    // The rights check runs outside the try, so if it throws, the finally block below does not
    // run.
    accessManager.checkAccessRights(session, directoryUri, AccessManager.WRITE);
    try {
      createFolderPath(directoryUri, availablePath, editor, true);

      closeOpenDirs(directoryUri, editor);
      // closeOpenDirs stops at the parent, so the folder itself is closed here
      editor.closeDir();
      // With closeEditor false, as commit passes it, the root stays open so that later entries of
      // the same edit can follow.
      if(closeEditor) {
        editor.closeDir();
        editor.closeEdit();
        // Clearing the reference tells the finally block that the edit was committed and must not
        // be aborted.
        editor = null;
      }
    } catch(final Exception exc) {
      // Rethrown unchanged; the abort in finally runs before the exception leaves the method.
      throw exc;
    } finally {
      if(closeEditor && editor != null) {
        try {
          editor.abortEdit();
        } catch(SVNException e) {
          throw _createWrappedRepositoryRuntimeException(e);
        }
      }
    }

    // Listeners hear of the folder only after the code above returned without throwing; with
    // closeEditor false, that is before the caller commits.
    notifyCreateModel(directoryUri, session);
    return "OK";
  }

  /**
   * Runs internalSaveFile in update mode after the write-rights check, so the file must already
   * exist. A LockedException from the check propagates unwrapped, while
   * NonExistingResourceException is wrapped.
   */
  @Override
  public String checkInFile(IWelmeVexSession session,
              URI fileUri, InputStream fileContent, String logMessage, OptionsMap options)
              throws InvalidValueException, RepositoryAuthentificationException,
              LockedException
  {
    try {
      accessManager.checkAccessRights(session, fileUri, AccessManager.WRITE);
    } catch(NonExistingResourceException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }

    return internalSaveFile(session, fileUri, fileContent, logMessage, MODE_UPDATE, options);
  }

  /**
   * Creates (mode 1) or updates (mode 2) one file in its own commit. Mode 1 opens or adds the
   * missing parent folders first, and mode 2 needs the file to exist. The Content-Type option
   * becomes svn:mime-type and MB_MimeType (the name checkOutModel reads), and an MB_SymLink option
   * is stored under the same name. Returns the delta checksum, or the result of a symbolic-link
   * retry.
   */
  protected String internalSaveFile(IWelmeVexSession session,
      URI fileUri, InputStream fileContent, String logMessage, int mode, OptionsMap options)
  {
    // Credentials are put in place before any repository request below.
    createSVNAuthentication(session, false);
    URI availURI = null;
    // Update mode needs no available prefix because no folders are opened; the file is then
    // reached by its full path from the root.
    if(mode == MODE_CREATE) {
      try {
        availURI = getAvailablePathURI(session, fileUri);
      } catch(final RepositoryAuthentificationException e) {
        throw _createWrappedRepositoryRuntimeException(e);
      }
    }
    ISVNEditor editor;
    try {
      // A failure here leaves nothing to abort, since the try with the cleanup finally starts only
      // after the editor exists.
      editor = svnRepository.getCommitEditor(logMessage, null, true, null);
      editor.openRoot(REVISION_HEAD);
    } catch(SVNException exc) {
      throw _createWrappedRepositoryRuntimeException(exc);
    }

    if(mode == MODE_CREATE)
      createFolderPath(fileUri, availURI, editor, false);

    String filePath = "/" + fileUri.authority();
    String path = fileUri.path();
    if(path != null) {
      filePath += path;
    }
    final String decodedPath = org.eclipse.emf.common.util.URI.decode(org.eclipse.emf.common.util.URI.decode(filePath));

    try {
      try {
        // From here on any failure leaves editor set, so the finally block aborts the edit.
        checkDecodedPathAccessRights(session, filePath, decodedPath, AccessManager.WRITE);
      } catch(final RepositoryAuthentificationException e) {
        throw _createWrappedRepositoryRuntimeException(e);
      }
      filePath = decodedPath;
      if(mode == MODE_CREATE) {
        // An SVNException from addFile or openFile is examined below for the two symbolic-link
        // error codes before it is rethrown.
        editor.addFile(filePath, null, -1);
      } else {
        editor.openFile(filePath, REVISION_HEAD);
      }

      editor.applyTextDelta(filePath, null);
      SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();

      // Given a Content-Type option value such as text/xml, both properties get that value on the
      // file in this edit.
      final String contentTypeOption = getOptionAsString(options, "Content-Type");
      if(contentTypeOption != null) {
        setFileProperty(editor, filePath, "svn:mime-type", contentTypeOption);
        setFileProperty(editor, filePath, "MB_MimeType", contentTypeOption);
      }

      // Copied unchanged, so the file itself carries the link target.
      final String resourceLinkOption = getOptionAsString(options, "MB_SymLink");
      if(resourceLinkOption != null)
        setFileProperty(editor, filePath, "MB_SymLink", resourceLinkOption);

      String checksum;
      // A new file has no base to diff against, so the plain overload with a checksum is used; an
      // update sends the content against an empty source and replaces the stored text.
      if(mode == MODE_CREATE) {
        checksum = deltaGenerator.sendDelta(filePath, fileContent, editor, true);
      } else {
        checksum = deltaGenerator.sendDelta(filePath,
            new ByteArrayInputStream(new byte[0]), 0, fileContent, editor, false);
      }

      // In mode 1 the folders opened by createFolderPath are closed again after the file.
      editor.closeFile(filePath, checksum);
      if(mode == MODE_CREATE) {
        closeOpenDirs(fileUri, editor);
      }

      // Closes the root directory opened by openRoot, and closeEdit sends the commit.
      editor.closeDir();
      editor.closeEdit();
      // Clearing the reference marks the edit as committed, so the finally block does not abort
      // it.
      editor = null;

      URI notificationURI = fileUri;

      // Retries below put the caller's URI under origURI, so listeners hear about the path that
      // was asked for, not the link target it was written to.
      final URI origURI = (URI) getOption(options, "origURI");
      if(origURI != null) {
        notificationURI = origURI;
      }

      if(mode == MODE_CREATE) {
        notifyCreateModel(notificationURI, session);
      } else {
        notifyUpdateModel(notificationURI, session);
      }
      return checksum;
    } catch(SVNException exc) {
      // First recovery, taken with symbolic links enabled and SVN_ERROR_CODE_FILE_ACCESS_TO_DIR.
      // The path is opened as a folder in the still-open edit and given an MB_SymLink property
      // naming the sibling URI with SYM_FILE_EXTENSION appended, and that edit is committed. The
      // content is then saved under the sibling by a recursive call: in update mode when the
      // sibling already exists at the latest revision, otherwise in create mode.
      if(areSymbolicLinksEnabled() && exceptionErrorCodeEquals(exc, SVN_ERROR_CODE_FILE_ACCESS_TO_DIR)) {
        // The suffix is appended to the whole URI text, so a file named m.xmi has its content
        // stored beside it under m.xmi followed by SYM_FILE_EXTENSION.
        final URI newURI = URI.createURI(fileUri.toString()+SYM_FILE_EXTENSION);
        try {
          if(editor != null) {
            editor.openDir(filePath, REVISION_HEAD);
            _setDirectoryProperty(editor, filePath, "MB_SymLink", newURI.toString());
            // Failures of closeDir are ignored so that closeEdit still gets to commit the link
            // property.
            try {
              editor.closeDir();
            } catch(final SVNException exc2) {
              // ignore
            }

            editor.closeEdit();
            // Cleared so the finally block of this call does not abort the committed edit.
            editor = null;
          }
        } catch(SVNException e) {
          throw _createWrappedRepositoryRuntimeException(e);
        }
        final OptionsMap linkOptions = _optionsWithOrigURI(options, fileUri);
        int useMode = MODE_CREATE;
        try {
          if(internalExists(session, newURI, "-1"))
            useMode = MODE_UPDATE;
        } catch(final Exception exc2) {
          throw _createWrappedRepositoryRuntimeException(exc);
        }

        // The recursive call has its own editor and its own finally block.
        return internalSaveFile(session, newURI, fileContent, logMessage, useMode, linkOptions);
      } else {

        // Second recovery, taken with symbolic links enabled and
        // SVN_ERROR_CODE_DIR_ACCESS_TO_FILE. The failed edit is unwound and aborted, and the
        // linked folder is found through getLinkDirURI. The original folder then gets an
        // MB_SymLink property naming the link folder in a fresh edit, and the content is saved
        // beneath the link folder.
        if(areSymbolicLinksEnabled() && exceptionErrorCodeEquals(exc, SVN_ERROR_CODE_DIR_ACCESS_TO_FILE)) {
          // error code 160016 may also be triggered when trying to access a folder symlink in SVN
          if(editor != null) {
            try {
              // In create mode the parent folders opened by createFolderPath are closed first,
              // then the root; errors while unwinding are ignored because the edit is aborted
              // right after.
              if(mode == MODE_CREATE) {
                closeOpenDirs(fileUri, editor);
              }
              editor.closeDir();
            } catch(final Exception ex2) {
              // ignore
            }
            try {
              editor.abortEdit();
            } catch(SVNException ex2) {
              // ignore
            }
          }

          // Suppose the file has the segments [a, b, c.txt] under authority p and the link folder
          // has [a, d2]. Then dirNameOld is segment 1 of the file, b, and dirNameNew is d2; the
          // loop below appends c.txt, giving a/d2/c.txt under p.
          final URI symDirURI = getLinkDirURI(session, fileUri);
          String dirNameOld = fileUri.segment((symDirURI.segmentCount()-1));
          String dirNameNew = symDirURI.lastSegment();

          URI symLinkURI = symDirURI;
          for(int i=symDirURI.segmentCount(); i<fileUri.segmentCount(); i++)
            symLinkURI = symLinkURI.appendSegment(fileUri.segment(i));

          try {
            // The aborted editor is still referenced here, so this block runs and replaces it with
            // a fresh edit.
            if(editor != null) {
              // The parent of the link folder plus the old folder name; in the example above that
              // is folder a/b under p, and removing the scheme leaves p/a/b as the path used in
              // the edit.
              String _fileName = symDirURI.trimSegments(1).appendSegment(dirNameOld).toString();

              // chop off "http://"
              _fileName = _fileName.replace("http://", "");

              // the edit above is ended, so the link property goes into an edit of its own
              editor = svnRepository.getCommitEditor(logMessage, null, true, null);
              editor.openRoot(REVISION_HEAD);
              editor.openFile(_fileName, REVISION_HEAD);
              // The value is only the link folder's last segment, d2 in the example, a name
              // relative to the same parent.
              setFileProperty(editor, _fileName, "MB_SymLink", dirNameNew);
              editor.closeDir();
              editor.closeEdit();
              // Cleared so the finally block does not abort the committed property edit.
              editor = null;
            }
          } catch(SVNException e) {
            throw _createWrappedRepositoryRuntimeException(e);
          }
          final OptionsMap linkOptions = _optionsWithOrigURI(options, fileUri);
          // The content is written under the linked directory, created in mode 1, or updated in
          // mode 2 when it already exists. When the lookup or save throws, the failure is passed on.
          try {
            return internalSaveFile(session, symLinkURI, fileContent, logMessage,
                internalExists(session, symLinkURI, "-1") ? MODE_UPDATE : MODE_CREATE, linkOptions);
          } catch(Exception ex3) {
            throw _createWrappedRepositoryRuntimeException(ex3);
          }
        } else {
          // Any other SVNException, or either code while symbolic links are disabled, is wrapped
          // and thrown, and the finally block aborts the edit.
          throw _createWrappedRepositoryRuntimeException(exc);
        }
      }
    } finally {
      // On every path that left the editor open something failed: the edit is aborted, so nothing
      // of it is committed. Failures here are printed and not rethrown.
      try {
        if(editor != null)
          editor.abortEdit();
      } catch(final Exception exc) {
        exc.printStackTrace();
        // ignore this and just print the exception
      }
    }
  }

  /**
   * A copy of options plus an origURI entry; the caller's map stays as it was.
   */
  private static OptionsMap _optionsWithOrigURI(final OptionsMap options, final URI origURI)
  {
    final OptionMapEntry option = new OptionMapEntry();
    option.setOptionName("origURI");
    option.setOptionValue(origURI);
    final OptionsMap linkOptions = new OptionsMap();
    // The new list holds the same entry objects as the caller's map plus the added one; only the
    // list itself is new.
    linkOptions.getMapEntry().addAll(options.getMapEntry());
    linkOptions.getMapEntry().add(option);
    return linkOptions;
  }

  /**
   * The file must be open in the current edit, as after addFile or openFile.
   */
  private void setFileProperty(final ISVNEditor editor, final String filePath,
      final String propertyName, final String propertyValue) throws SVNException
  {
    editor.changeFileProperty(filePath, propertyName, SVNPropertyValue.create(propertyValue));
  }

  /**
   * The property goes to whichever folder was opened last in the edit; internalSaveFile calls
   * openDir just before.
   */
  private void _setDirectoryProperty(final ISVNEditor editor, final String filePath,
      final String propertyName, final String propertyValue) throws SVNException
  {
    // applies to the currently opened directory
    editor.changeDirProperty(propertyName, SVNPropertyValue.create(propertyValue));
  }

  /**
   * Lists a folder at the given revision into entries and returns the folder's own entry, or null
   * when it does not exist. The raw SVNKit entries are converted in place. Entries the session may
   * not read, and entries that are link targets, are removed. For each remaining entry that
   * carries MB_SymLink, an info entry of the target is appended under the link's name and URL.
   * Every failure, checked ones included, is rethrown wrapped as a runtime exception.
   */
  @Override
  public IWelmeVexDirEntry getDir(IWelmeVexSession session, URI uri, String revision,
      boolean includeCommitMessages, Collection<IWelmeVexDirEntry> entries)
          throws RepositoryAuthentificationException, InvalidRevisionException,
          NonExistingResourceException
  {
    try {
      final String normalizedUrl = WelmeVexRepositoryPathMappingHelper.normalizePathfromURI(uri);
      // When exists reports false, the method returns null without listing anything.
      if(exists(session, org.eclipse.emf.common.util.URI.createURI(normalizedUrl), revision)) {
        final SVNDirEntry svnDirEntry = svnRepository.getDir(normalizedUrl, parseRevision(revision),
            includeCommitMessages, entries);
        // The loop below reads entries as IWelmeVexDirEntry, so this conversion must come first.
        WelmeVexSvnDirEntry.convertSVNDirEntryCollectionToWelmeVexDirEntryCollectionDestructive(entries, svnRepository.getLocation().getPath());
        final List<IWelmeVexDirEntry> symEntries = new ArrayList<IWelmeVexDirEntry>();
        IWelmeVexDirEntry subEntry = null;
        String subEntryURL = null;

        for(Iterator<IWelmeVexDirEntry> iterator = entries.iterator(); iterator.hasNext();) {
          subEntry = iterator.next();
          subEntryURL = subEntry.getUrl();

          final URI subEntryURI = URI.createURI(subEntryURL);
          boolean removed = false;
          // Entries the session may not read are dropped first, so link resolution is never tried
          // for them.
          if(!accessManager.hasAccessRights(session, subEntryURI, AccessManager.READ)) {
            iterator.remove();
            removed = true;
          }

          // hide symbolic link targets
          if(!removed && (subEntryURL.endsWith(SYM_FILE_EXTENSION) || subEntryURL.endsWith(SYM_DIR_EXTENSION))) {
            iterator.remove();
            removed = true;
          }

          if(!removed) {
            // Each remaining entry costs a further checkPath and a getFile or getDir call through
            // getFileProperty.
            final String symLinkURI = getFileProperty(session, subEntryURI, "MB_SymLink", revision);
            if(symLinkURI != null) {
              // The property value is resolved relative to the link entry, so a value y on entry
              // a/x under p resolves to a/y under p.
              final IWelmeVexDirEntry symLinkSubEntry = infoFileSystem(session, URI.createURI(symLinkURI).resolve(subEntryURI), revision);
              if(symLinkSubEntry != null) {
                // Name and URL are overwritten, so the appended entry shows under the link's own
                // name while its other fields describe the target.
                symLinkSubEntry.setName(subEntry.getName());
                symLinkSubEntry.setUrl(subEntry.getUrl());
                symEntries.add(symLinkSubEntry);
              }
            }
          }
        }

        // Appended after the loop because adding to entries while its iterator runs would break
        // the iteration.
        entries.addAll(symEntries);

        return new WelmeVexSvnDirEntry(svnDirEntry, svnRepository.getLocation().getPath());
      }
      return null;
    } catch(final Exception e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
  }

  /**
   * Reports whether any node exists at the path and revision; files and folders both count, and no
   * access check is made here.
   */
  @Override
  protected boolean _internalExists(IWelmeVexSession session, URI uri, String revision)
   throws RepositoryAuthentificationException,
      NonExistingResourceException
  {
    try {
      final SVNNodeKind svnNodeKind = svnRepository.checkPath(WelmeVexRepositoryPathMappingHelper.normalizePathfromURI(uri),
          parseRevision(revision));
      if(SVNNodeKind.NONE.compareTo(svnNodeKind) != 0)
        return true;
      return false;
    } catch(final SVNException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
  }

  /**
   * Rebuilds uri with each linked element replaced by its link target, or returns null when uri is
   * an existing file or nothing was replaced. Prefixes are checked from the first segment on. A
   * prefix that is missing, is not a folder, or is the final one is looked up for MB_SymLink, and
   * when the property is present its last segment is swapped for the property value.
   */
  protected URI getSymLinkForFileURI(IWelmeVexSession session, URI uri, String revision)
  {
    WelmeVexNodeKind nodeKind;
    try {
      nodeKind = checkPathFileSystem(session, uri, revision);
    } catch(final Exception e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    if(nodeKind != null && WelmeVexNodeKind.FILE.equals(nodeKind))
      return null;

    final List<String> segmentsList = uri.segmentsList();
    // Trimming all segments keeps only scheme and authority as the starting point.
    URI checkURI = uri.trimSegments(uri.segmentCount());
    for(int i=0; i<segmentsList.size(); i++) {
      String segment = segmentsList.get(i);
      checkURI = checkURI.appendSegment(segment);

      WelmeVexNodeKind subNodeKind;
      try {
        subNodeKind = checkPathFileSystem(session, checkURI, revision);
      } catch(final Exception e) {
        throw _createWrappedRepositoryRuntimeException(e);
      }

      // Example: segments [a, b, c] under p, where a is a folder and b is a file whose MB_SymLink
      // is b2. Step 0 skips a, step 1 swaps b for b2, and step 2 appends c and looks for a
      // property on the rebuilt a/b2/c, which getFileProperty gives as null if that path is
      // missing. The result a/b2/c differs from uri and is returned.
      if(subNodeKind == null || i>=(segmentsList.size()-1) ||
          !WelmeVexNodeKind.DIR.equals(subNodeKind)) {
        String symLink = getFileProperty(session, checkURI, "MB_SymLink", revision);
        if(symLink != null) {
          checkURI = checkURI.trimSegments(1).appendSegment(symLink);
        }
      }
    }
    if(checkURI.equals(uri)) {
      return null;
    }
    return checkURI;
  }

  /**
   * Deletes one path in its own commit, using revision as the base of both the root and the entry,
   * then removes the path's dependency infos.
   */
  @Override
  public void delete(IWelmeVexSession session, URI uri, String logMessage,
      String revision) throws RepositoryAuthentificationException,
      LockedException, NonExistingResourceException
  {
    // Only the empty string is replaced; a null message passes through unchanged.
    if("".equals(logMessage))
      logMessage = "[no comment]";

    ISVNEditor editor = null;

    try {
      createSVNAuthentication(session, false);
      editor = svnRepository.getCommitEditor(logMessage, null, true, null);

      // Any exception after the editor exists, including a parseRevision failure, leaves it
      // referenced, so the finally block aborts the edit.
      editor.openRoot(parseRevision(revision));

      delete(session, editor, uri, logMessage, revision);
      if(editor != null) {
        editor.closeEdit();
        editor = null;
      }

      try {
        // Runs only after closeEdit returned, so a failed commit leaves the dependency infos in
        // place.
        dependenciesManager.deleteDependenciesInfos(uri);
      } catch(UnresolvedReferencesException e) {
        throw _createWrappedRepositoryRuntimeException(e);
      } catch(InvalidValueException e) {
        throw _createWrappedRepositoryRuntimeException(e);
      } catch(ConstraintViolationException e) {
        throw _createWrappedRepositoryRuntimeException(e);
      }
    } catch(SVNException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    } finally {
      try {
        if(editor != null) {
          editor.abortEdit();
          editor = null;
        }
      } catch(final Exception exc) {
        // just print exception, no further actions necessary
        exc.printStackTrace();
      }
    }

  }

  /**
   * Copies or moves the sources to destPath in one client-side commit through SVNCopyClient. Each
   * source URI becomes an absolute repository URL: the repository location is put before its text
   * after the seven-character scheme prefix. Revisions come from the URI's query or, when there is
   * none, from the source's current info.
   */
  @Override
  public void copy(IWelmeVexSession session, URI[] srcPaths, URI destPath,
      boolean isMove, boolean failWhenDstExists, String message)
      throws RepositoryAuthentificationException,
      NonExistingResourceException, InvalidValueException,
      ConstraintViolationException, UnresolvedReferencesException,
      InvalidRevisionException
  {
    try {
      accessManager.checkAccessRights(session, srcPaths, AccessManager.READ);
      accessManager.checkAccessRights(session, destPath, AccessManager.WRITE);
    } catch(LockedException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    SVNClientManager clientManager = SVNClientManager.newInstance();

    createSVNAuthentication(session, true);
    clientManager.setAuthenticationManager(this.svnRepository.getAuthenticationManager());

    String rootURL = svnRepository.getLocation().toString();
    final SVNCopySource[] svnCopySources = new SVNCopySource[srcPaths.length];
    for (int i = 0; i < srcPaths.length; i++)
    {
      // For a source whose text after the scheme prefix is p/m.xmi, the URL becomes the location
      // followed by /p/m.xmi.
      final URI currentURI = srcPaths[i];

      // chop of "http://" because it is always there:
      String currentPathAdjusted =
        rootURL + "/" + currentURI.toString().substring("http://".length());
      SVNRevision pegRevision = null;
      SVNRevision svnRevision = null;

      // check for query if we've got a peg revision
      if(currentURI.hasQuery())
      {
        // A query such as pegRevision=5&revision=4 selects peg revision 5 and operative revision
        // 4, and everything from the question mark on is cut from the URL.
        Map<String, String> queryMap = AbstractWelmeVexRepository.getQueryMap(currentURI.query());
        pegRevision = SVNRevision.parse(queryMap.get("pegRevision"));
        svnRevision = SVNRevision.parse(queryMap.get("revision"));

        // strip query from url
        currentPathAdjusted =
          currentPathAdjusted.substring(0, currentPathAdjusted.indexOf('?'));
      }
      else
      {
        // Without a query the peg is HEAD, and the revision is the one infoFileSystem reports for
        // the source at the latest revision. A source that cannot be found stops the copy with
        // NonExistingResourceException before anything is sent.
        pegRevision = SVNRevision.HEAD;

        // get revision if we've got none specified:
        final IWelmeVexDirEntry entry = infoFileSystem(session, currentURI, "-1");
        if(entry == null) {
          throw new NonExistingResourceException("Resource \"" + currentURI.toString() + "\" does not exist.");
        }
        svnRevision = SVNRevision.create(Long.valueOf(entry.getRevision()));
      }
      try
      {
        svnCopySources[i] = new SVNCopySource(pegRevision, svnRevision,
            SVNURL.parseURIEncoded(currentPathAdjusted));
      }
      catch (SVNException e)
      {
        throw _createWrappedRepositoryRuntimeException(e);
      }
    }

    // chop of "http://" because it is always there:
    String destPathAdjusted = rootURL + "/" + destPath.toString().substring("http://".length());

    try
    {
      // The fourth argument asks the copy client to create missing parent folders of the
      // destination; the SVNProperties object is empty, so no extra revision properties are set.
      clientManager.getCopyClient().doCopy(svnCopySources, SVNURL.parseURIEncoded(destPathAdjusted), isMove, true,
          failWhenDstExists, message, new SVNProperties());
    }
    catch (SVNException e)
    {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    finally
    {
      // Disposed in finally so the client manager's resources are released whether or not the copy
      // succeeded.
      clientManager.dispose();
    }
  }

  /**
   * Returns the kind of node at uri and revision after a read-rights check, or null when nothing
   * exists there; getFileProperty and getSymLinkForFileURI rely on that null to spot missing
   * paths.
   */
  @Override
  public WelmeVexNodeKind checkPathFileSystem(IWelmeVexSession session, URI uri, String revision)
      throws RepositoryAuthentificationException, NonExistingResourceException
  {
    try {
      accessManager.checkAccessRights(session, uri, AccessManager.READ);
    } catch(LockedException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    SVNNodeKind svnNodeKind;
    try {
      svnNodeKind = svnRepository.checkPath(WelmeVexRepositoryPathMappingHelper.normalizePathfromURI(uri), parseRevision(revision));
    } catch(final SVNException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    if(svnNodeKind.equals(SVNNodeKind.NONE))
      return null;

    return WelmeVexSvnDirEntry.convertSVNNodeKindToWelmeVexNodeKind(svnNodeKind);
  }

  /**
   * Returns an entry with properties for uri, or null when neither uri nor a link-resolved form of
   * it exists. When uri is missing, getSymLinkForFileURI rebuilds it through links, and the
   * rebuilt URI is used only if it exists; the result then carries the caller's URI. Properties
   * are read without content, and svn:-prefixed ones are filtered through EXPOSE_SVN_PROPERTIES.
   */
  @Override
  protected IWelmeVexDirEntry infoFileSystem(IWelmeVexSession session, URI uri, String revision)
      throws RepositoryAuthentificationException, InvalidRevisionException,
      NonExistingResourceException
  {
    try {
      accessManager.checkAccessRights(session, uri, AccessManager.READ);
    } catch(LockedException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    try
    {
      URI symLinkForFileURI = null;
      URI infoURI = null;

      if(!internalExists(session, uri, revision)) {
        symLinkForFileURI = getSymLinkForFileURI(session, uri, revision);

        if(symLinkForFileURI != null && internalExists(session, symLinkForFileURI, revision))
          infoURI = symLinkForFileURI;
      } else {
        infoURI = uri;
      }

      if(infoURI != null) {
        final String normalizedUrl = WelmeVexRepositoryPathMappingHelper.normalizePathfromURI(infoURI);
        final long revisionLong = parseRevision(revision);
        final SVNDirEntry svnDirEntry = svnRepository.info(normalizedUrl, revisionLong);
        final WelmeVexSvnDirEntry entry = new WelmeVexSvnDirEntry(svnDirEntry, svnRepository.getLocation().getPath());

        if(symLinkForFileURI != null) {
          entry.setUrl(uri.toString());
        }
        final SVNProperties svnProperties = new SVNProperties();

        if(WelmeVexNodeKind.FILE.equals(entry.getKind())) {
          // A null output stream reads the properties only.
          svnRepository.getFile(normalizedUrl, revisionLong, svnProperties, null /*ignoreContent!*/);
        } else
        {
          // The handler discards each child; only the folder's own properties are wanted.
          svnRepository.getDir(normalizedUrl, revisionLong, svnProperties, new ISVNDirEntryHandler() {
            public void handleDirEntry(final SVNDirEntry entry) throws SVNException {
            }
          });
        }
        String propertyNameUse;
        for(final Object key : svnProperties.asMap().keySet()) {
          // asMap keys are expected to be strings; anything else is skipped.
          if(!(key instanceof String)) {
            continue;
          }
          final String propertyName = (String) key;
          propertyNameUse = propertyName;

          // filter out properties, only allow the ones from EXPOSE_SVN_PROPERTIES
          if(propertyName.startsWith("svn:")) {
            // Four characters is the length of the svn: prefix, so svn:mime-type becomes mime-type
            // before the whitelist check.
            String propertyNameWithoutPrefix = propertyName.substring(4);
            boolean whiteListed = false;
            for(final String whiteListedProperty : EXPOSE_SVN_PROPERTIES) {
              if(whiteListedProperty.equals(propertyNameWithoutPrefix)) {
                whiteListed = true;
                break;
              }
            }
            if(!whiteListed)
              continue;
            propertyNameUse = propertyNameWithoutPrefix;
          }

          // add property to property map of entry
          entry.addProperty(propertyNameUse, svnProperties.getStringValue(propertyName));
        }
        return entry;
      }

      return null;
    }
    catch (MalformedURLException e)
    {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    catch (SVNException e)
    {
      throw _createWrappedRepositoryRuntimeException(e);
    }
  }

  /**
   * Collects log entries for the target paths between two revisions into an array, after a
   * read-rights check. The caller's revisionProperties are replaced by author, log message and
   * date. Each target URI is cut to a path by removing its six-character prefix, and each SVNKit
   * entry is converted as it arrives, changed paths included.
   */
  @Override
  public IWelmeVexRepositoryLogEntry[] getLogEntries(IWelmeVexSession session,
      URI[] targetPaths, String startRevision, String endRevision,
      boolean changedPath, boolean strictNode, long limit,
      boolean includeMergedRevisions, String[] revisionProperties)
      throws RepositoryAuthentificationException, InvalidValueException,
      ConstraintViolationException, UnresolvedReferencesException
  {
    try {
      accessManager.checkAccessRights(session, targetPaths, AccessManager.READ);
    } catch(NonExistingResourceException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    } catch(LockedException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    final List<IWelmeVexRepositoryLogEntry> welmeVexRepositoryLogEntries =
      new ArrayList<IWelmeVexRepositoryLogEntry>();
    // Overwritten whatever the argument was, so callers may pass null and no other requested
    // property is fetched.
    revisionProperties = new String[] {
      "svn:author", "svn:log", "svn:date" };

    final String[] targetPathsAdjusted = new String[targetPaths.length];
    // Removing the six characters http:/ keeps the slash before the authority, so a URI with
    // authority p and path /a gives /p/a.
    for(int i=0; i<targetPaths.length; i++)
      targetPathsAdjusted[i] = targetPaths[i].toString().substring("http:/".length());
    try {
      svnRepository.log(targetPathsAdjusted, parseRevision(startRevision),
          parseRevision(endRevision), changedPath, strictNode, limit,
          includeMergedRevisions, revisionProperties,
          new ISVNLogEntryHandler() {
            @SuppressWarnings("unchecked")
            public void handleLogEntry(final SVNLogEntry logEntry)
                throws SVNException {
              final Map<String, SVNLogEntryPath> changedPathsOriginal = logEntry.getChangedPaths();
              final Map<String, IWelmeVexRepositoryLogPath> changedPathsConverted =
                convertFSPathChangeMapToIWelmeVexRepositoryChangePathMap(changedPathsOriginal);

              welmeVexRepositoryLogEntries.add(new WelmeVexRepositoryLogEntryImpl(
                  changedPathsConverted, String.valueOf(logEntry.getRevision()),
                  logEntry.getAuthor(),
                  logEntry.getDate(), logEntry.getMessage(),
                  logEntry.hasChildren()));
            }
            });
      // Entries appear in the order the log delivers them; with the start revision above the end
      // revision that is newest first, which _getExtendedLogEntryByRevision relies on.
      return welmeVexRepositoryLogEntries.toArray(new IWelmeVexRepositoryLogEntry[0]);
    } catch(final SVNException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
  }

  /**
   * Rebuilds the changed-path map with each value converted; keys are taken from the converted
   * path rather than from the original map key. The copy source and copy revision are carried
   * over, the revision as its decimal string.
   */
  private static Map<String, IWelmeVexRepositoryLogPath> convertFSPathChangeMapToIWelmeVexRepositoryChangePathMap(
      Map<String, SVNLogEntryPath> changedPathsOriginal)
  {
    final Map<String, IWelmeVexRepositoryLogPath> changedPathsConverted =
      new HashMap<String, IWelmeVexRepositoryLogPath>(changedPathsOriginal.size());
    final Iterator<String> it = changedPathsOriginal.keySet().iterator();
    String key = null;
    SVNLogEntryPath original = null;
    IWelmeVexRepositoryLogPath converted = null;
    while(it.hasNext())
    {
      key = it.next();
      original = changedPathsOriginal.get(key);
      converted = new WelmeVexRepositoryLogPathImpl();
      converted.setPath(original.getPath());
      converted.setCopiedFromPath(original.getCopyPath());
      converted.setCopiedFromRevision(String.valueOf(original.getCopyRevision()));
      converted.setAction(convertFSPathChangeKindToWelmeVexRepositoryNodeChangeType(original));
      changedPathsConverted.put(converted.getPath(), converted);
    }
    return changedPathsConverted;
  }

  private static WelmeVexRepositoryNodeChangeType convertFSPathChangeKindToWelmeVexRepositoryNodeChangeType(
      SVNLogEntryPath svnLogEntryPath)
  {
    WelmeVexRepositoryNodeChangeType result = WelmeVexRepositoryNodeChangeType.NONE;
    // Change kinds A, D, M and R map to added, deleted, modified and replaced; any other letter
    // gives NONE.
    switch(svnLogEntryPath.getType()) {
      case 'A':
        result = WelmeVexRepositoryNodeChangeType.ADDED;
        break;
      case 'D':
        result = WelmeVexRepositoryNodeChangeType.DELETED;
        break;
      case 'M':
        result = WelmeVexRepositoryNodeChangeType.MODIFIED;
        break;
      case 'R':
        result = WelmeVexRepositoryNodeChangeType.REPLACED;
        break;
      default:
        result = WelmeVexRepositoryNodeChangeType.NONE;
    }
    return result;
  }

  /**
   * In a single commit, sets MB_ParentModel on the child model file to the fragment URI and
   * MB_ChildModel on the parent model file to the child URI. Both files are opened straight from
   * the root without opening their folders, and closeFile gets a null checksum because no content
   * is sent.
   */
  @Override
  protected void control_SetModelFragmentProperties(IWelmeVexSession session, URI parentModelURI,
      URI childModelURI, URI fragmentURI, String logMessage)
  {
    ISVNEditor editor = null;
    try {
      createSVNAuthentication(session, false);
      editor = svnRepository.getCommitEditor(logMessage, null, true, null);
      editor.openRoot(REVISION_HEAD);

      String childFileName = "/" + childModelURI.authority() + childModelURI.path();
      String modelFileName = "/" + parentModelURI.authority() + parentModelURI.path();

      // the path is decoded twice, as it may arrive encoded more than once
      childFileName = org.eclipse.emf.common.util.URI.decode(org.eclipse.emf.common.util.URI.decode(childFileName));

      editor.openFile(childFileName, REVISION_HEAD);
      editor.changeFileProperty(childFileName, "MB_ParentModel", SVNPropertyValue.create(fragmentURI.toString()));
      editor.closeFile(childFileName, null);

      // give modelpath also the double decoding treatment
      modelFileName = org.eclipse.emf.common.util.URI.decode(org.eclipse.emf.common.util.URI.decode(modelFileName));

      editor.openFile(modelFileName, REVISION_HEAD);
      editor.changeFileProperty(modelFileName, "MB_ChildModel", SVNPropertyValue.create(childModelURI.toString()));
      editor.closeFile(modelFileName, null);
      // Closes the root opened by openRoot; closeEdit then commits both properties together.
      editor.closeDir();
      editor.closeEdit();
      editor = null;
    } catch(SVNException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    } finally {
      try {
        if(editor != null)
          editor.abortEdit();
      } catch(final Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Points MB_ParentModel of the child model file back at the parent model URI in a commit of its
   * own; the parent's MB_ChildModel is left as it is.
   */
  @Override
  protected void uncontrol_SetModelParentProperty(IWelmeVexSession session, URI parentModelURI,
      URI childModelURI, String logMessage)
  {
    ISVNEditor editor = null;
    try {
      createSVNAuthentication(session, false);
      editor = svnRepository.getCommitEditor(logMessage, null, true, null);
      editor.openRoot(REVISION_HEAD);

      String childModelFileName = "/" + childModelURI.authority() + childModelURI.path();

      // the path is decoded twice, as it may arrive encoded more than once
      childModelFileName = org.eclipse.emf.common.util.URI.decode(org.eclipse.emf.common.util.URI.decode(childModelFileName));

      editor.openFile(childModelFileName, REVISION_HEAD);
      editor.changeFileProperty(childModelFileName, "MB_ParentModel", SVNPropertyValue.create(parentModelURI.toString()));
      editor.closeFile(childModelFileName, null);
      editor.closeDir();
      editor.closeEdit();
      editor = null;
    } catch(SVNException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    } finally {
      if(editor != null) {
        try {
          editor.abortEdit();
        } catch(final Exception exc) {
          exc.printStackTrace();
        }
      }
    }
  }

  /**
   * Applies folder creation, new files, updated files and deletions in one commit, so either all
   * of them land or the edit is aborted. Available prefixes are resolved for every folder and new
   * file before the editor opens. The edit then handles the four lists in that order, and the
   * dependency infos of deleted paths are removed after the commit. Null lists are skipped, and
   * "OK" is returned in every case that does not throw.
   */
  @Override
  public String commit(IWelmeVexSession session, List<PathFileContentMapEntry> createFileMap,
      List<PathFileContentMapEntry> checkInFileMap,
      List<String> folderPaths, List<String> deletionPaths, String logMessage)
      throws RepositoryAuthentificationException, InvalidValueException,
      RepositoryRuntimeException, LockedException, NonExistingResourceException
  {
    ISVNEditor editor = null;
    try {
      createSVNAuthentication(session, false);

      URI[] availFolderURIs = null;
      URI[] folderURIs = null;
      URI[] availFilePathURIs = null;
      URI[] fileURIs = null;
      if(folderPaths != null) {
        availFolderURIs = new URI[folderPaths.size()];
        folderURIs = new URI[folderPaths.size()];
        for(int i=0; i<folderPaths.size(); i++) {
          final URI folderURI = URI.createURI(folderPaths.get(i));
          availFolderURIs[i] = getAvailablePathURI(session, folderURI);
          folderURIs[i] = folderURI;
        }
      }
      if(createFileMap != null) {
        availFilePathURIs = new URI[createFileMap.size()];
        fileURIs = new URI[createFileMap.size()];
        for(int i=0; i<createFileMap.size(); i++) {
          final PathFileContentMapEntry mapEntry = createFileMap.get(i);
          URI fileURI = URI.createURI(mapEntry.getPath());
          // Only new file paths go through getRemoteURI; folder, check-in and deletion paths are
          // used as given.
          fileURI = getRemoteURI(fileURI);
          availFilePathURIs[i] = getAvailablePathURI(session, fileURI);
          fileURIs[i] = fileURI;
        }
      }

      editor = svnRepository.getCommitEditor(logMessage, null, true, null);
      editor.openRoot(REVISION_HEAD);
      if(folderURIs != null) {
        for(int i=0; i<folderURIs.length; i++) {
          try {
            // closeEditor false leaves the root open for the file steps that follow.
            _internalCreateDir(session, editor, availFolderURIs[i], folderURIs[i], logMessage, false);
          } catch(final Exception e) {
            throw _createWrappedRepositoryRuntimeException(e);
          }
        }
      }
      if(createFileMap != null) {
        for(int i=0; i<createFileMap.size(); i++) {
          final PathFileContentMapEntry mapEntry = createFileMap.get(i);
          final DataHandler dataHandler = mapEntry.getFileContent();
          final DataSource dataSource = dataHandler.getDataSource();
          File tempFile = null;
          try {
            // The content is written to a temporary file and read back from it; try-with-resources
            // closes the stream before finally deletes the file, on failure too.
            tempFile = AbstractWelmeVexRepository._writeToTemporaryFile(dataSource.getInputStream());
            try(InputStream tempInput = new FileInputStream(tempFile)) {
              createFile(session, editor, availFilePathURIs[i], fileURIs[i], tempInput, logMessage);
            }
          } catch(IOException e) {
            throw _createWrappedRepositoryRuntimeException(e);
          } finally {
            if(tempFile != null && tempFile.exists())
              tempFile.delete();
          }
        }
      }
      if(checkInFileMap != null) {
        for(final PathFileContentMapEntry mapEntry : checkInFileMap) {
          final String path = mapEntry.getPath();
          final DataHandler dataHandler = mapEntry.getFileContent();
          final DataSource dataSource = dataHandler.getDataSource();
          File tempFile = null;
          try {
            tempFile = AbstractWelmeVexRepository._writeToTemporaryFile(dataSource.getInputStream());
            try(InputStream tempInput = new FileInputStream(tempFile)) {
              checkInFile(session, editor, URI.createURI(path), tempInput, logMessage);
            }
          } catch(IOException e) {
            throw _createWrappedRepositoryRuntimeException(e);
          } finally {
            if(tempFile != null && tempFile.exists())
              tempFile.delete();
          }
        }
      }
      if(deletionPaths != null) {
        for(final String deletionPath : deletionPaths) {
          // "-1" makes the latest revision the base of each deletion.
          delete(session, editor, URI.createURI(deletionPath), logMessage, "-1");
        }
      }
      // Closes the root; closeEdit then commits every step above at once.
      editor.closeDir();
      editor.closeEdit();
      editor = null;
      // Dependency infos are removed only after the commit went through.
      if(deletionPaths != null) {
        for(final String deletionPath : deletionPaths) {
          try {
            dependenciesManager.deleteDependenciesInfos(URI.createURI(deletionPath));
          } catch(UnresolvedReferencesException e) {
            throw _createWrappedRepositoryRuntimeException(e);
          } catch(InvalidValueException e) {
            throw _createWrappedRepositoryRuntimeException(e);
          } catch(ConstraintViolationException e) {
            throw _createWrappedRepositoryRuntimeException(e);
          }
        }
        return "OK";
      }
    } catch(SVNException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    } finally {
      // Set only when a step failed before the commit: the edit is aborted, nothing of it is kept.
      try {
        if(editor != null)
          editor.abortEdit();
      } catch(SVNException e) {
        e.printStackTrace(); //nothing to do, log it
      }
    }
    return "OK";
  }

  /**
   * Streams a file's content at a revision into content, copies the string form of each property
   * into properties, and returns the revision SVNKit reports for the read. When symbolic links are
   * enabled and useSymLinks is set, the two node-kind error codes lead to a recursive load from
   * the link target. Otherwise, or when no target is found, the original exception is wrapped and
   * thrown.
   */
  @Override
  protected long internalLoadFile(IWelmeVexSession session, String filePath, String revision,
      Map<String, Object> properties, OutputStream content, boolean useSymLinks)
  {
    final SVNProperties svnFileProperties = new SVNProperties();
    try {
      final long taken_revision = svnRepository.getFile(filePath, parseRevision(revision),
          svnFileProperties, content);
      final Map<String, SVNPropertyValue> propertiesMap = svnFileProperties.asMap();
      Object propertyObject;
      final Set<String> svnpropertiesKeys = propertiesMap.keySet();
      for(String propertyKey : svnpropertiesKeys) {
        propertyObject = propertiesMap.get(propertyKey);
        if(propertyObject != null && propertyObject instanceof SVNPropertyValue) {
          properties.put(propertyKey, propertyObject.toString());
        }
      }
      return taken_revision;
    } catch(SVNException exc) {
      if(areSymbolicLinksEnabled() && useSymLinks) {
        // Here the path itself carries the MB_SymLink property; its value is turned into a
        // repository path and loaded instead.
        if(exceptionErrorCodeEquals(exc, SVN_ERROR_CODE_FILE_ACCESS_TO_DIR)) {
          final String linkURI = getFileProperty(session, URI.createURI(filePath),
              "MB_SymLink", revision);
          if(linkURI != null) {
            final String linkURINormalized = WelmeVexRepositoryPathMappingHelper.normalizePathfromURIString(linkURI);
            // try again to checkout the file using the symlink, if present
            System.out.println("Checking out file: " + linkURINormalized + " linked in: " + filePath);
            return internalLoadFile(session, linkURINormalized, revision, properties, content, true);
          }
        } else {
          // Here a link sits somewhere along the path. Putting http:/ before the slash-led path
          // turns its first element back into the authority, so /p/a/c becomes a URI with
          // authority p, which getSymLinkForFileURI then rebuilds through the links.
          if(exceptionErrorCodeEquals(exc, SVN_ERROR_CODE_DIR_ACCESS_TO_FILE)) {
            final URI symURI = getSymLinkForFileURI(session, URI.createURI("http:/" + filePath), revision);
            if(symURI != null) {
              final String symURINormalized = WelmeVexRepositoryPathMappingHelper.normalizePathfromURI(symURI);
              System.out.println("Checking out file: "+filePath+" from sym link \"" + symURINormalized.toString() +"\".");
              return internalLoadFile(session, symURINormalized, revision, properties, content, true);
            }
          }
        }
      }
      throw _createWrappedRepositoryRuntimeException(exc);
    }
  }

  /**
   * Compares the numeric code inside the exception's error message, e.g. with
   * SVN_ERROR_CODE_FILE_EXISTING in createFolderPath.
   */
  protected static boolean exceptionErrorCodeEquals(SVNException exc, int code)
  {
    if(exc.getErrorMessage().getErrorCode().getCode() == code)
      return true;
    return false;
  }

  /**
   * Finds the revision whose commit time equals revisionDate to the millisecond and returns its
   * extended entry. Returns null when the log is empty or no time matches. The whole log is read
   * on each call.
   */
  @Override
  protected IWelmeVexExtendedRepositoryLogEntry _getExtendedLogEntryByDate(
      IWelmeVexSession session, long revisionDate) throws RepositoryRuntimeException,
      RepositoryAuthentificationException, InvalidValueException,
      ConstraintViolationException
  {
    IWelmeVexRepositoryLogEntry[] logEntries;
    try {
      // Start "-1" and end "0" read the log from the latest revision down to revision 0, newest
      // first.
      logEntries = getLogEntries(session, new URI[] { URI.createURI("http:/") }, "-1", "0", true, true, -1,
          true, null);
    } catch(UnresolvedReferencesException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    if(logEntries == null || logEntries.length == 0)
      return null;
    long currentTimestamp;
    IWelmeVexRepositoryLogEntry entryFound = null;
    for(final IWelmeVexRepositoryLogEntry logEntry : logEntries) {
      currentTimestamp = logEntry.getDate().getTime();
      if(currentTimestamp == revisionDate) {
        if(entryFound != null) {
          // duplicate with same timestamp, not treated as an error
          final GregorianCalendar cal = new GregorianCalendar();
          cal.setTimeInMillis(revisionDate);
        }
        // The last match wins; since the list runs newest first, equal timestamps resolve to the
        // oldest revision among them.
        entryFound = logEntry;
      }
    }
    if(entryFound == null)
      return null;
    return _getExtendedLogEntryByRevision(session, entryFound.getRevision());
  }

  /**
   * Builds an extended entry for one revision together with the revision before it. Revision 7
   * gives a previous value of 6, and the log from 7 down to 6 with limit 2 returns [r7, r6], so r6
   * supplies the previous revision and date. Revision 1, 0 or -1 keeps the same value, the log
   * returns one entry, and the previous fields stay null.
   */
  @Override
  protected IWelmeVexExtendedRepositoryLogEntry _getExtendedLogEntryByRevision(
      IWelmeVexSession session, String revision)
      throws RepositoryRuntimeException, RepositoryAuthentificationException,
      InvalidValueException, ConstraintViolationException
  {
    final long revisionLong = parseRevision(revision);
    long previousRevision = revisionLong;
    if(revisionLong > 1)
      previousRevision--;

    IWelmeVexRepositoryLogEntry[] logEntries;
    try {
      logEntries = getLogEntries(session, new URI[] { URI.createURI("http:/"
        ) }, revision, String.valueOf(previousRevision), true, true, 2, true, null);
    } catch(UnresolvedReferencesException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }

    if(logEntries == null || logEntries.length == 0)
      return null;

    String previousRevisionString = null;
    Date previousRevisionDate = null;
    if(logEntries.length > 1) {
      final IWelmeVexRepositoryLogEntry previousLogEntry = logEntries[1];
      previousRevisionString = previousLogEntry.getRevision();
      previousRevisionDate = previousLogEntry.getDate();
    }
    final IWelmeVexRepositoryLogEntry logEntry = logEntries[0];
    return new WelmeVexExtendedRepositoryLogEntryImpl(logEntry.getChangedPaths(),
          logEntry.getRevision(), logEntry.getAuthor(), logEntry.getDate(),
          previousRevisionString, previousRevisionDate,
          logEntry.getMessage(), logEntry.hasChildren());
  }

  /**
   * Returns one property's string value for a file or folder at a revision, or null when the node
   * or the property is absent. The node kind from checkPathFileSystem, which also checks read
   * rights, picks between getFile without content and getDir with a handler that discards
   * children.
   */
  @Override
  protected String getFileProperty(IWelmeVexSession session, URI fileURI, String propertyName, String revision)
  {
    WelmeVexNodeKind nodeKind = null;
    try {
      nodeKind = checkPathFileSystem(session, fileURI, revision);
    } catch(final Exception e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    if(nodeKind == null)
      return null;
    final long revisionLong = parseRevision(revision);
    final SVNProperties svnProperties = new SVNProperties();

    final String normalizedUrl = WelmeVexRepositoryPathMappingHelper.normalizePathfromURI(fileURI);

    try {
      if(WelmeVexNodeKind.FILE.equals(nodeKind)) {
        svnRepository.getFile(normalizedUrl, revisionLong, svnProperties, null /*ignoreContent!*/);
      } else
      {
        svnRepository.getDir(normalizedUrl, revisionLong, svnProperties, new ISVNDirEntryHandler() {
          public void handleDirEntry(final SVNDirEntry entry) throws SVNException {
          }
        });
      }
    } catch(SVNException e) {
      throw _createWrappedRepositoryRuntimeException(e);
    }
    // Absent names give null rather than an exception, and the link lookups take that null to mean
    // there is no link.
    if(svnProperties.containsName(propertyName)) {
      return svnProperties.getStringValue(propertyName);
    }
    return null;
  }
}
