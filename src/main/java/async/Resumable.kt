package async

/** A suspended caller that an emit resumes later. */
interface Resumable
