package app.session;

/* package */ interface ControllerInfo {
}
