package callbacks;

/** What a history row's menu asks of its screen. */
public interface ActionCallback {
    void onItemAction(int position);
}
