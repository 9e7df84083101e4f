/*
 * Tracks named tasks and turns their started, progress, failed and completed events into feedback
 * on an optional label and progress bar, a toast, or a dialog. Per-task maps hold the description,
 * a display behavior for each event kind, a callback for each event kind and the last percent.
 * onTaskStarted records the description that later events build their text from. View changes are
 * posted to the main looper after 250 ms, while the maps are read and written on whichever thread
 * reports the event.
 */
package com.dranoren.digitalwallet.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProgressHandler implements IProgressHandler {
  private static final String TAG = "ProgressHandler";
  /**
   * Written only by onTaskStarted. Events for a task that was never started fall back to the word
   * "Task" in their text.
   */
  private final Map<String, String> taskDescriptions = new HashMap<>();
  private final Map<String, ProgressBehavior> completedBehavior = new HashMap<>();
  private final Map<String, ProgressBehavior> startedBehavior = new HashMap<>();
  private final Map<String, ProgressBehavior> progressBehavior = new HashMap<>();
  private final Map<String, ProgressBehavior> failedBehavior = new HashMap<>();
  /**
   * Each callback map holds one Runnable per task and event kind; adding another for the same task
   * replaces the earlier one.
   */
  private final Map<String, Runnable> completedCallbacks = new HashMap<>();
  private final Map<String, Runnable> startedCallbacks = new HashMap<>();
  private final Map<String, Runnable> failedCallbacks = new HashMap<>();
  private final Map<String, Runnable> progressCallbacks = new HashMap<>();
  /**
   * Keeps the last reported percent per task; no method here ever removes an entry.
   */
  private final Map<String, Float> percentComplete = new HashMap<>();
  private final Context context;
  private final Handler uiExecutor;
  private final TextView label;
  private final ProgressBar progressBar;

  public ProgressHandler(Context context, TextView label, ProgressBar progressBar) {
    this.context = context;
    // Bound to the main looper so view updates run on the UI thread even when events arrive from
    // background callbacks.
    this.uiExecutor = new Handler(context.getMainLooper());
    this.label = label;
    this.progressBar = progressBar;
    // With neither view present, handleLabelUpdate also returns early. In that case even toast and
    // dialog behaviors show nothing.
    if(label == null && progressBar == null) {
      return;
    }
    // Both views are hidden shortly after construction and stay hidden until the first event makes
    // them visible.
    uiExecutor.postDelayed(() -> {
      if (label != null) {
        label.setVisibility(View.INVISIBLE);
      }
      if (progressBar != null) {
        progressBar.setVisibility(View.INVISIBLE);
      }
    }, 250);
  }

  @Override
  public String getDescription(String ticker) {
    return taskDescriptions.getOrDefault(ticker, null);
  }

  public float getPercentComplete(String taskName) {
    return percentComplete.getOrDefault(taskName, 0f);
  }

  public void setCompletedBehavior(String taskName, ProgressBehavior behavior) {
    completedBehavior.put(taskName, behavior);
  }

  public void setProgressBehavior(String taskName, ProgressBehavior behavior) {
    progressBehavior.put(taskName, behavior);
  }

  public void setStartedBehavior(String taskName, ProgressBehavior behavior) {
    startedBehavior.put(taskName, behavior);
  }

  public void setFailedBehavior(String taskName, ProgressBehavior behavior) {
    failedBehavior.put(taskName, behavior);
  }

  public void addStartedCallback(String taskName, Runnable runnable) {
    startedCallbacks.put(taskName, runnable);
  }

  public void addProgressCallback(String taskName, Runnable runnable) {
    progressCallbacks.put(taskName, runnable);
  }

  public void addCompletedCallback(String taskName, Runnable runnable) {
    completedCallbacks.put(taskName, runnable);
  }

  public void addFailedCallback(String taskName, Runnable runnable) {
    failedCallbacks.put(taskName, runnable);
  }
  /**
   * Defaults: started and progress events update the label, while completed and failed events show
   * a toast.
   */
  public ProgressBehavior getStartedBehavior(String taskName) {
    return startedBehavior.getOrDefault(taskName, ProgressBehavior.label);
  }

  public ProgressBehavior getProgressBehavior(String taskName) {
    return progressBehavior.getOrDefault(taskName, ProgressBehavior.label);
  }

  public ProgressBehavior getCompletedBehavior(String taskName) {
    return completedBehavior.getOrDefault(taskName, ProgressBehavior.toast);
  }

  public ProgressBehavior getFailedBehavior(String taskName) {
    return failedBehavior.getOrDefault(taskName, ProgressBehavior.toast);
  }

  private void handleLabelUpdate(ProgressBehavior behavior, String text, Boolean showProgress) {
    if(label == null && progressBar == null) {
      return;
    }
    // Every update waits 250 ms, the same delay as the constructor's hide. Because updates are
    // posted in order, they also apply in order.
    uiExecutor.postDelayed(() -> {
      // The label is always made visible first. The hide, toast and dialog cases then hide it
      // again, while nothing leaves it visible with its previous text.
      if(label != null) {
        label.setVisibility(View.VISIBLE);
      }
      switch (behavior) {
        case label:
          if(label != null) {
            label.setText(text);
          }
          break;
        case hide:
          if(label != null) {
            label.setVisibility(View.INVISIBLE);
          }
          break;
        case toast:
          BaseApplication.getInstance().threadSafeToast(text);
          if(label != null) {
            label.setVisibility(View.INVISIBLE);
          }
          break;
        case dialog:
          if(label != null) {
            label.setVisibility(View.INVISIBLE);
          }
          new AlertDialog.Builder(context)
                  .setMessage(text)
                  .setPositiveButton(R.string.ok, null)
                  .create()
                  .show();
          break;
      }
      // A null showProgress leaves the bar as it is. Progress events pass null, so the bar keeps
      // the visibility set by the start event.
      if(progressBar != null && showProgress != null) {
        if(showProgress) {
          progressBar.setVisibility(View.VISIBLE);
        } else {
          progressBar.setVisibility(View.INVISIBLE);
        }
      }
    }, 250);
  }

  @Override
  public void onTaskStarted(String taskName, String text) {
    Log.d(TAG, String.format("Task %s: %s started", taskName, text));
    taskDescriptions.put(taskName, text);
    ProgressBehavior behavior = getStartedBehavior(taskName);
    // A start event shows the progress bar unless the behavior is nothing.
    handleLabelUpdate(behavior, text, getShowProgressBar(behavior, true));
    Runnable cb = startedCallbacks.getOrDefault(taskName, null);
    if(cb != null) {
      cb.run();
    }
  }

  /**
   * Turns nothing into null, which handleLabelUpdate reads as "do not touch the progress bar". Any
   * other behavior gets the given value.
   */
  private Boolean getShowProgressBar(ProgressBehavior behavior, boolean value) {
    if(behavior.equals(ProgressBehavior.nothing)) {
      return null;
    }
    return value;
  }

  @Override
  public void onTaskProgress(String taskName, float percent) {
    Log.d(TAG, String.format("Task %s: %f%% complete", taskName, percent));
    percentComplete.put(taskName, percent);
    // For example, description "Locking issuer account" and 42.5 give "Locking issuer account:
    // 42.5% Complete". Locale.ENGLISH keeps '.' as the decimal point.
    String text = String.format(Locale.ENGLISH, "%s: %.1f%% Complete", taskDescriptions.getOrDefault(taskName, "Task"), percent);
    ProgressBehavior behavior = getProgressBehavior(taskName);
    handleLabelUpdate(behavior, text, null);
    Runnable cb = progressCallbacks.getOrDefault(taskName, null);
    if(cb != null) {
      cb.run();
    }
  }

  @Override
  public void onTaskFailure(String taskName, Throwable t) {
    String text = String.format(Locale.ENGLISH, "%s Failed", taskDescriptions.getOrDefault(taskName, "Task"));
    ProgressBehavior behavior = getFailedBehavior(taskName);
    // Failure hides the progress bar unless the behavior is nothing.
    handleLabelUpdate(behavior, text, getShowProgressBar(behavior, false));
    Log.e(TAG, String.format("Error while executing task %s", taskDescriptions.getOrDefault(taskName, "Task")), t);
    Runnable cb = failedCallbacks.getOrDefault(taskName, null);
    if(cb != null) {
      cb.run();
    }
  }

  @Override
  public void onTaskCompleted(String taskName) {
    Log.d(TAG, String.format("Task %s completed", taskName));
    String text = String.format(Locale.ENGLISH, "%s Completed", taskDescriptions.getOrDefault(taskName, "Task"));
    ProgressBehavior behavior = getCompletedBehavior(taskName);
    handleLabelUpdate(behavior, text, getShowProgressBar(behavior, false));
    // The callback runs right away on the reporting thread, before the delayed UI update has been
    // applied.
    Runnable cb = completedCallbacks.getOrDefault(taskName, null);
    if(cb != null) {
      cb.run();
    }
  }

}
