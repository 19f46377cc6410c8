export function greet(name: string): string {
    debugger;
    return "Hello " + name
}
