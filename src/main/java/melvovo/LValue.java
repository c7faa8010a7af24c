package melvovo;

/** The target of a set command. */
public interface LValue {
}
