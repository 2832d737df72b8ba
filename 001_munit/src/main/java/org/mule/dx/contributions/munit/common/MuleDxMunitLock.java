/*
 * Exclusive lock across processes, held on a file in the temp directory named after an id. The
 * constructor opens the file's channel. lock() retries tryLock with growing delays, and release()
 * frees the lock and closes the channel. Callers use construct, lock, release in that order, once
 * per instance.
 */
package org.mule.dx.contributions.munit.common;

import com.evanlennick.retry4j.CallExecutorBuilder;
import com.evanlennick.retry4j.config.RetryConfig;
import com.evanlennick.retry4j.config.RetryConfigBuilder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleDxMunitLock {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleDxMunitLock.class);

  private final FileChannel channel;
  final File file;
  private FileLock lock;

  public MuleDxMunitLock(String lockId) {
    // Every instance built with the same id points at the same file, so those instances contend
    // for one lock.
    file = new File(System.getProperty("java.io.tmpdir"), lockId + ".tmp");
    try {
      // Mode "rw" creates the file if it does not exist.
      channel = new RandomAccessFile(file, "rw").getChannel();
    } catch (Exception exception) {
      LOGGER.error(exception.getMessage(), exception);
      throw new RuntimeException(exception);
    }
  }

  public void lock() {
    this.lock(5);
  }

  public void lock(int tries) {
    // Allows up to the given number of tries, starting 5 seconds apart with exponentially growing
    // gaps. The executor throws once the tries run out.
    RetryConfig config = new RetryConfigBuilder()
        .retryOnAnyException()
        .withMaxNumberOfTries(tries)
        .withDelayBetweenTries(5, ChronoUnit.SECONDS)
        .withExponentialBackoff()
        .build();
    new CallExecutorBuilder().config(config)
        .build().execute(() -> {
          try {
            LOGGER.debug("Attempting to connect lock file." + file.getAbsolutePath());
            // Returns null while another process holds the lock. Inside this JVM, an overlap
            // throws OverlappingFileLockException, which is also an IllegalStateException.
            lock = channel.tryLock();
            if (lock == null) {
              throw new IllegalStateException();
            }
          } catch (IllegalStateException exception) {
            // Rethrown so the retry executor tries again.
            throw exception;
          } catch (Exception exception) {
            // Other failures are only logged, so the call ends normally with lock still null.
            LOGGER.error("Unexpected exception. Lock not be possible", exception);
          }
          return null;
        });
  }

  /**
   * Also closes the channel, whether or not a lock was taken, so this instance cannot lock again.
   */
  public void release() {
    try {
      if (lock != null) {
        lock.release();
      }
      channel.close();
    } catch (Exception exception) {
      LOGGER.error(exception.getMessage(), exception);
      throw new RuntimeException(exception);
    }
  }
}
