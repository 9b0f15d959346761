package arc.mf.client.dti.task;

/**
 * task handlers are specific for each type...
 */
public interface DTITaskHandler {
}
